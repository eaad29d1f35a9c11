/*
 * Holds a reference to one TextView and adds no behaviour.
 */
package textview

import android.widget.TextView

class TextViewBinding(val textView: TextView)
