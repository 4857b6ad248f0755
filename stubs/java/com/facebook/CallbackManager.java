/*
 * Stand-in for the Facebook SDK's CallbackManager: the handle a LoginManager callback is
 * registered with. The stand-in login delivers its result directly on the main looper, so
 * activity results carry nothing for it and onActivityResult consumes none.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
