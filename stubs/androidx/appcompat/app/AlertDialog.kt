// Stand-in for androidx.appcompat.app.AlertDialog, which no registry reachable here serves:
// only the Builder calls BluetoothDeviceDialog and HeartRateMonitor make, each handed on to the
// framework's android.app.AlertDialog.Builder, whose dialogs it returns.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

object AlertDialog {
    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence?) = apply { builder.setTitle(title) }

        fun setMessage(message: CharSequence?) = apply { builder.setMessage(message) }

        fun setView(view: View?) = apply { builder.setView(view) }

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            apply { builder.setPositiveButton(text, listener) }

        fun create(): android.app.AlertDialog = builder.create()

        fun show(): android.app.AlertDialog = builder.show()
    }
}
