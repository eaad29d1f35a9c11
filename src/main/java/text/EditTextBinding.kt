/*
 * Holds a reference to one EditText and adds no behaviour.
 */
package text

import android.widget.EditText

class EditTextBinding(val editText: EditText)
