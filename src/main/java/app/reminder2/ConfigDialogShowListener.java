/*
 * Runs when the config edit dialog is shown and replaces the positive button's click handling with
 * a ConfigSaveClickListener. That listener carries the same dialog, input fields, activity and
 * config being edited. Because it dismisses the dialog only after a successful save, invalid input
 * leaves the dialog open for correction.
 */
package app.reminder2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.mqtt.MqttConnectionConfig;

import com.example.notifysync.ui.MainActivity;

public final class ConfigDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final MqttConnectionConfig config;
    public final AlertDialog dialog;
    public final EditText hostInput;
    public final RadioGroup modeGroup;
    public final EditText nameInput;
    public final EditText passwordInput;
    public final EditText pathInput;
    public final EditText portInput;
    public final EditText userInput;

    public ConfigDialogShowListener(AlertDialog dialog, EditText nameInput, EditText hostInput, EditText portInput, EditText pathInput, EditText userInput, EditText passwordInput, RadioGroup modeGroup, MainActivity activity, MqttConnectionConfig config) {
        this.dialog = dialog;
        this.nameInput = nameInput;
        this.modeGroup = modeGroup;
        this.hostInput = hostInput;
        this.portInput = portInput;
        this.pathInput = pathInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.activity = activity;
        this.config = config;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The button is fetched here because AlertDialog creates its buttons only once shown;
        // setting its listener also bypasses the default dismiss-on-click.
        View button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new ConfigSaveClickListener(this.dialog, this.nameInput, this.hostInput, this.portInput, this.pathInput, this.userInput, this.passwordInput, this.modeGroup, this.activity, this.config));
    }
}
