/*
 * Hosts the player control fragment as its whole content, adding it only on first creation because
 * a restored fragment is already there.
 */
package com.calravel.pma

import android.app.Activity
import android.os.Bundle
import com.calravel.pma.feature.player.view.PlayerControlFragment

class PlayerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) fragmentManager.beginTransaction().add(android.R.id.content, PlayerControlFragment()).commit()
    }
}
