/*
 * Application subclass whose onCreate only calls the framework default and adds no startup work.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.Application;

public class App extends Application {

    public void onCreate() {
        super.onCreate();
    }

}
