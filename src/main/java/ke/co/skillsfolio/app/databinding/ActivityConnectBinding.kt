/*
 * Inflates the connect screen's layout and looks up its seven views once, so callers reach them as
 * typed properties. The private constructor leaves inflate as the only way to build one.
 */
package ke.co.skillsfolio.app.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import ke.co.skillsfolio.app.R

/** The views of res/layout/activity_connect.xml, as view binding would generate it. */
class ActivityConnectBinding private constructor(
    val root: LinearLayout,
    val status: TextView,
    val addressInput: EditText,
    val connectButton: Button,
    val useOnlineButton: Button,
    val findButton: Button,
    val cancelButton: Button,
    val serverList: ListView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityConnectBinding {
            // No parent is passed, so the root's layout params resolve only when it is attached;
            // the cast fails if the layout's root is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_connect, null, false) as LinearLayout
            // Each !! throws here if an id is missing from the layout, instead of handing out a
            // null view later.
            return ActivityConnectBinding(
                root,
                root.findViewById<TextView>(R.id.status)!!,
                root.findViewById<EditText>(R.id.addressInput)!!,
                root.findViewById<Button>(R.id.connectButton)!!,
                root.findViewById<Button>(R.id.useOnlineButton)!!,
                root.findViewById<Button>(R.id.findButton)!!,
                root.findViewById<Button>(R.id.cancelButton)!!,
                root.findViewById<ListView>(R.id.serverList)!!,
            )
        }
    }
}
