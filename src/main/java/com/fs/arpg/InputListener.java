package com.fs.arpg;

/**
 * Owner of a Dialog: gives the script that waits on it and hears how a yes/no dialog closed.
 */
public interface InputListener {

    /** The script that receives the dialog's callbacks, or null. */
    ScriptRunner getRunner();

    /** The first option of a yes/no dialog was chosen. */
    void onConfirm();

    /** The second option of a yes/no dialog was chosen. */
    void onCancel();
}
