/*
 * Holds the Android Intent given to a card init task.
 */
package rpl.android.smartcard.api.obj;

import android.content.Intent;

public class InitCardTaskParams
{
    public Intent intent;
}
