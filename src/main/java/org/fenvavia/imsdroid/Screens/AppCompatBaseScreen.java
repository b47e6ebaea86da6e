/*
 * Base activity for the app's AppCompat screens, tying each one to the engine's screen service and
 * SIP service. The constructor records the screen's type and id and takes both services from the
 * Engine singleton. onCreate passes the activity to the screen service's lockScreen, and onResume
 * reports the SIP service state as a network OK or KO notification. Key presses go first through
 * the static processKeyDown, which decides back, volume and menu handling from the screen
 * service's current screen. Subclasses also share a single progress dialog guarded by the instance
 * lock, message boxes, spinner index lookups and a dirty flag raised by configuration listeners.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.CustomDialog;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.IBaseScreen;
import fr.drasatra.screen.IScreenService;

import org.fenvavia.imsdroid.Utils.UtilsNetworkBroadcast;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.PreferencesUtils;

public abstract class AppCompatBaseScreen extends AppCompatActivity implements IBaseScreen{
    private static final String TAG = AppCompatBaseScreen.class.getCanonicalName();
    private final INgnSipService mBaseScreenSipService;
    protected final IScreenService mScreenService;

    protected String mId;
    protected BaseScreen.SCREEN_TYPE mType;
    protected ProgressDialog mProgressDialog;
    /**
     * Not assigned in this class: a subclass must set it before calling any *OnUiThread helper, or
     * the post throws NullPointerException.
     */
    protected Handler mHanler;
    /**
     * Raised by every listener attached through addConfigurationListener when its widget changes;
     * nothing in this class lowers it again.
     */
    protected boolean mComputeConfiguration;


    protected AppCompatBaseScreen(final BaseScreen.SCREEN_TYPE type, final String id) {
        mType = type;
        mId = id;
        mScreenService = Engine.getInstance().getScreenService();
        mBaseScreenSipService = Engine.getInstance().getSipService();
    }

    protected AppCompatBaseScreen(final BaseScreen.SCREEN_TYPE type, final String id, boolean haveNetworkRecv) {
        mType = type;
        mId = id;
        mScreenService = Engine.getInstance().getScreenService();
        mBaseScreenSipService = Engine.getInstance().getSipService();
    }

    public Engine getEngine(){ return Engine.getInstance();}

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreenService.lockScreen(this);
    }

    @Override
    public void setContentView(int resID){
        // The theme must be applied before the base setContentView inflates the layout, otherwise
        // the views are built with the previous theme.
        setTheme(PreferencesUtils.getThemeAppCompatResId());
        super.setContentView(resID);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true result from processKeyDown means the key was consumed; otherwise the default
        // activity handling runs.
        if(!processKeyDown(keyCode, event))return super.onKeyDown(keyCode, event);
        else return true;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Sip service is valid :"+mBaseScreenSipService.isValid());
        // The SIP validity is published on every resume, so the network state shown matches the
        // SIP service each time a screen comes back.
        if(mBaseScreenSipService.isValid()){
            UtilsNetworkBroadcast.NotifStateOK();
        }else{
            UtilsNetworkBroadcast.NotifStateKO();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    public String getId() {
        return mId;
    }

    public BaseScreen.SCREEN_TYPE getType() {
        return mType;
    }


    public void setScreenType(final BaseScreen.SCREEN_TYPE screenType) {
        this.mType = screenType;
    }
    public boolean back(){
        return mScreenService.back();
    }

    public boolean hasMenu(){
        return false;
    }

    public boolean createOptionsMenu(Menu menu){
        return false;
    }

    public boolean hasBack(){
        return false;
    }

    /**
     * Each overload only sets mComputeConfiguration to true, whatever the new checked state, text
     * or selection is.
     */
    protected void addConfigurationListener(RadioButton edit){
        edit.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                mComputeConfiguration = true;

            }

        });
    }

    protected void addConfigurationListener(EditText edit){
        edit.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                mComputeConfiguration = true;
            }
        });
    }

    protected void addConfigurationListener(CheckBox edit){
        edit.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                mComputeConfiguration = true;

            }

        });
    }

    protected void addConfigurationListener(Spinner edit){
        edit.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                mComputeConfiguration = true;
            }

            // Clearing the selection leaves the flag unchanged.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns the first index whose item matches strVal under NgnStringUtils.equals. It returns 0
     * when nothing matches or items is empty, so an unknown value selects the first spinner entry.
     */
    protected int getSpinnerIndex(String strVal, String[] items){
        for(int i=0; i<items.length; ++i){
            if(NgnStringUtils.equals(strVal, items[i], true))
                return i;
        }
        return 0;
    }

    /**
     * Integer version of the same lookup: 20 in {10, 20, 30} gives 1, while 25 gives 0, the same
     * result as a match on the first item.
     */
    protected int getSpinnerIndex(int intVal, int[] items){
        for(int i=0; i<items.length; ++i){
            if(intVal == items[i])
                return i;
        }
        return 0;
    }

    /**
     * At most one dialog exists at a time. If one is already open the call does nothing, including
     * ignoring the new message. Locking on this orders the call against cancelInProgress.
     */
    protected void showInProgress(final String content, boolean bIndeterminate, boolean bCancelable){
        synchronized(this){
            if(mProgressDialog == null){
                mProgressDialog= new ProgressDialog(AppCompatBaseScreen.this);
                // A user cancel clears the field, so the next showInProgress can build a fresh
                // dialog.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mProgressDialog = null;
                    }
                });
                mProgressDialog.setMessage(content);
                mProgressDialog.setIndeterminate(bIndeterminate);
                mProgressDialog.setCancelable(bCancelable);
                mProgressDialog.show();
            }
        }
    }

    protected void cancelInProgress(){
        synchronized(this){
            if(mProgressDialog != null){
                // cancel() also triggers the cancel listener, which clears the field too. Clearing
                // it here as well makes the state right as soon as this method returns.
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
    }

    protected void cancelInProgressOnUiThread(){
        // Posting through mHanler moves the dialog work onto the handler's thread, so background
        // code can call this once mHanler is set.
        mHanler.post(new Runnable(){
            @Override
            public void run() {
                cancelInProgress();
            }
        });
    }

    protected void showInProgressOnUiThread(final String content, final boolean bIndeterminate, final boolean bCancelable){
        mHanler.post(new Runnable(){
            @Override
            public void run() {
                showInProgress(content, bIndeterminate, bCancelable);
            }
        });
    }

    protected void showMsgBox(String title, String message){
        // OK-only dialog using the app icon; the OK handler is empty, so the button adds no action
        // of its own.
        CustomDialog.show(AppCompatBaseScreen.this, R.drawable.icon, title, message,
                "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, null, null);
    }

    protected void showNoNetworkMsg(){
        // Logs the resource id number, not the message text.
        Log.d(TAG, " Toast : "+R.string.no_wifi_network_and_3g_not_found_);
        Toast.makeText(this,R.string.no_wifi_network_and_3g_not_found_, Toast.LENGTH_SHORT).show();
    }

    protected void showMsgBoxOnUiThread(final String title, final String message){
        mHanler.post(new Runnable(){
            @Override
            public void run() {
                showMsgBox(title, message);
            }
        });
    }

    /**
     * Resolves a content URI to a file path by reading the MediaStore DATA column from the first
     * row. It returns null when the query gives no cursor or no row, or the column is missing; the
     * cursor is closed on both the success and the failure path.
     */
    protected String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };

        Cursor cursor = this.getApplicationContext().getContentResolver().query(uri, projection, null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String res = cursor.getString(column_index);
            cursor.close();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                cursor.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Static, and it acts on the screen service's current screen rather than on the activity that
     * received the key. It returns true when the key is consumed.
     */
    public static boolean processKeyDown(int keyCode, KeyEvent event) {

        final IScreenService screenService = Engine.getInstance().getScreenService();
        final IBaseScreen baseScreen = screenService.getCurrentScreen();


        // With no current screen the key falls through to the default handling.
        if(baseScreen == null)return false;

        Log.d(TAG, "processKeyDown keycode["+keyCode+"] KeyEvent["+event+"] CurrentScreen["+baseScreen.getType()+"]");
        // A first back press (repeat count 0) on any screen except the dialer is handled here.
        // Call, picture, HTTP post, login and the two contacts tab screens swallow it, the web
        // view lets the platform handle it, and every other screen goes to return2screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && baseScreen.getType() != BaseScreen.SCREEN_TYPE.DIALER_T) {
            switch (baseScreen.getType()) {
                case AV_T:
                case PICTURE_T:
                case HTTPPOST_T:
                case LOGIN_T:
                case TAB_CONTACTS_T_FRAGMENT:
                case TAB_SEARCH_CONTACTS_T_FRAGMENT:
                    Log.d(TAG, "processKeyDown on makePicture / on call / httppost / login... no action .");
                    return true;
                case WEBVIEW_T:
                    return false;
                default:
                        return screenService.return2screen();
            }
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
            // Volume keys go to the AV screen only while it is current, and that screen's answer
            // decides whether the key is consumed; on other screens the system handles volume. The
            // cast requires an AV_T screen to be a ScreenAV.
            if (baseScreen.getType() == BaseScreen.SCREEN_TYPE.AV_T){
                Log.d(TAG, "intercepting volume changed event");
                return (((ScreenAV) baseScreen).onVolumeChanged(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN));
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            // The menu key is consumed unless the current screen is an Activity that reports a
            // menu. For example, an Activity whose hasMenu() returns true gives false, so the
            // platform shows its menu.
            return !(baseScreen instanceof Activity) || !baseScreen.hasMenu();
        }
        return false;
    }

    /**
     * Calls, by reflection, a destroyPrefs method declared directly on the current screen's class.
     * If that class only inherits the method or has none, NoSuchMethodException is caught and
     * logged. There must be a current screen, because the log line before the try dereferences it.
     */
    public void destroyPrefs() {
        final IScreenService screenService = Engine.getInstance().getScreenService();
        IBaseScreen currentScreen = screenService.getCurrentScreen();
        Log.d(TAG, "destroyPrefs :"+currentScreen.getClass());
        try {
            if (currentScreen instanceof Activity){
                if(currentScreen.getClass().getDeclaredMethod("destroyPrefs") != null){
                    currentScreen.getClass().getDeclaredMethod("destroyPrefs").invoke(currentScreen);}
            }
            else {
                Log.d(TAG, "destroyPrefs ["+currentScreen.getClass()+"] failed");
            }
        }
        catch (Exception e) {
            Log.d(TAG, "destroyPrefs "+ currentScreen +" exception "+e.getMessage());}
    }

    /**
     * Scans running services, with no practical limit on the count, and matches by fully qualified
     * class name. On newer Android versions getRunningServices reports only the caller's own
     * services.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
