package ke.co.skillsfolio.app

import android.app.Application
import androidx.work.Configuration

/**
 * The application. It hands WorkManager its configuration, so WorkManager initialises on demand
 * at the first WorkManager.getInstance, without the manifest provider that an AAR merge would add.
 */
class App : Application(), Configuration.Provider {
    /**
     * Default settings, with nothing changed; the getter builds a fresh Configuration each time
     * WorkManager reads it.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
