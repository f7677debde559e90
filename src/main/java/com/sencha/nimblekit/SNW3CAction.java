/*
 * Base type requiring an activity-result handler, which SNNavigator implements as a no-op.
 */
package com.sencha.nimblekit;

import android.content.Intent;

public abstract class SNW3CAction {
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
