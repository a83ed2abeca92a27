/*
 * Singleton holding the SDK's startup sequence and its main-thread Handler. startup hands the
 * application context, not the caller's, to every initializer.
 */
package com.zenrolor.ieulite;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Entry point of the SDK. startup runs the package's own initializers in the order their
 * constructors need, and mainHandler is the one main-looper handler every SDK callback is posted to.
 */
public class IEULiteSDK {
    // Static singleton
    private static IEULiteSDK instance = new IEULiteSDK();

    // Static, so MultiPresenterSDK's own instance posts to the same handler
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Protected, so a subclass can call it; other code goes through sharedSDK.
     */
    protected IEULiteSDK() {
        // Prevents instantiating
    }

    public static IEULiteSDK sharedSDK() {
        return IEULiteSDK.instance;
    }

    /**
     * Preferences come first: the constructors of IEU_PJC, IEU_SearchDev, IEU_EasyConnection and
     * IEU_ConnectionList read them. WifiHelper must precede any search or prepare.
     */
    public boolean startup(Context ctx) {
        // The application context outlives whatever Activity calls startup, so the singletons
        // below can keep it.
        Context appContext = ctx.getApplicationContext();
        IEU_Preferences.getInstance().initialize(appContext);
        WifiHelper.getInstance().initialize(appContext);
        IEU_SearchDev.sharedSearchDevice().initialize(appContext);
        IEU_ConnectionList.sharedConnectionList().initialize();
        // The PJC starts and the ITS settings are restored only after preferences, Wi-Fi, search
        // and the connection list are set up. EasyConnection starts listening last.
        IEU_PJC.sharedPJC().start();
        IEU_ITS.sharedITS().restoreSettings();
        IEU_EasyConnection.sharedEasyConnection().startListening(appContext);
        // Returns true whenever the calls above return normally.
        return true;
    }

    /**
     * Package-private, so only classes in this package get the handler.
     */
    Handler mainHandler() {
        return mainHandler;
    }
}
