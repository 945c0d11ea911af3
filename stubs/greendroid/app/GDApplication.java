// Stand-in for GreenDroid's GDApplication (not served by any registry): the Application base class
// that com.selverel.galderma.Application extends. The app uses nothing of it beyond android.app.Application.
package greendroid.app;

import android.app.Application;

public class GDApplication extends Application {
}
