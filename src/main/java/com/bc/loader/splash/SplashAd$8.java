/*
 * Mute toggle for a splash video. Each click flips the muted flag, sets the player volume to 0 or
 * to full, and swaps the button icon to match.
 */
package com.bc.loader.splash;

import android.view.View;

import com.bc.loader.R$drawable;

class SplashAd$8 implements View.OnClickListener {
    final SplashAd splashAd;

    SplashAd$8(SplashAd splashAd) {
        this.splashAd = splashAd;
    }

    @Override
    public void onClick(View view) {
        this.splashAd.muted = !this.splashAd.muted;
        if (this.splashAd.muted) {
            // The player is optional here. Without it, only the flag and the icon change.
            if (this.splashAd.player != null) {
                // Both channels go to 0.0 when muted and back to 1.0 when unmuted, so an earlier
                // partial volume is not restored.
                this.splashAd.player.setVolume(0.0F, 0.0F);
            }

            this.splashAd.muteButton.setImageResource(R$drawable.bcad_ic_qs_mute_mode);
        } else {
            if (this.splashAd.player != null) {
                this.splashAd.player.setVolume(1.0F, 1.0F);
            }

            this.splashAd.muteButton.setImageResource(R$drawable.bcad_ic_qs_ring_mode);
        }

    }
}
