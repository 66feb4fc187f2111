/*
 * Builds a scrollable settings form at run time, one row per add call. Each add method inflates a
 * row layout into the inner LinearLayout found in onFinishInflate and records a FormEntryHolder
 * for it in entryList. It then wires the row's widgets to small listener and callback objects.
 * Widget listeners copy the current value into the holder's strValue or intValue. The holder's
 * three function slots let the form reset, enable or overwrite any row by key without knowing its
 * kind. Every row that takes input runs its reset slot once at the end of its add method, so it
 * starts at the given default. onFinishInflate must have run before any add or remove call, and
 * the frequency stepper also reads and writes freqStr on the shared MusicXModelHolder model.
 */
package com.zalvavio.musicxandroid.fragment.view

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.data.cmd.common.Category
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

import kotlin.math.max
import kotlin.math.min

class FormView : ScrollView {

    /**
     * Tags each holder with the kind of row that made it; Hidden rows have no view, and SeekBar
     * and FreqStepper rows keep their number in intValue.
     */
    enum class FormEntryType {
        Text, LeabeledText, Hidden, SeekBar, Spinner, IpAddress,  TextInput,
        TimePicker, DatePicker, Switch, Category, Coverart, FreqStepper, CustomSelector }

    /**
     * Per-row record. The constructor values are the defaults handed to the add method, while
     * strValue and intValue hold what the widgets report afterwards. Read-only holders never get
     * reset or editable functions from this class, and only LabeledText among them gets a setter.
     */
    class FormEntryHolder(val type:FormEntryType,
                          val readOnly:Boolean,
                          val key:String,
                          val strOrgValue: String?,
                          val intOrgValue: Int?,
                          val childView: View?,
                          val keyWithID:String?)
    {
        /**
         * Latest value written by the row's listeners or setters. Each reset clears it first, but
         * on rows whose reset then calls setText, a text watcher refills it straight away.
         */
        var strValue:String? = null
        /**
         * Numeric value where a row has one: the seek bar number, the spinner position or the
         * parsed frequency; other rows set it to null on reset.
         */
        var intValue:Int? = null

        /**
         * Restores the row to the default captured when it was built; each editable add method
         * calls it once, and resetAllFormEntries calls it again.
         */
        var resetToDefaultFn:(() -> Unit)? = null
        /**
         * Turns input on or off for the row; it stays null for rows that never set it, and
         * setAllFormEntriesEditable skips those.
         */
        var setEditableFn:((Boolean) -> Unit)? = null
        /**
         * Applies a value pushed by setIntValue or setStringValue; each row checks the runtime
         * type of the argument itself and ignores or rejects types it does not handle.
         */
        var setModifiedValueFn: ((Any) -> Unit)? = null

        /**
         * Each setter returns the holder, so the add methods can chain all three registrations in
         * one expression.
         */
        fun setResetToDefaultFn(fn : () -> Unit) : FormEntryHolder {
            this.resetToDefaultFn = fn
            return this
        }
        fun setSetEditableFn(fn : (Boolean) -> Unit) : FormEntryHolder {
            this.setEditableFn = fn
            return this
        }
        fun setSetModifiedValueFn(fn : (Any) -> Unit) : FormEntryHolder {
            this.setModifiedValueFn = fn
            return this
        }

        companion object {
            /**
             * Builds a holder for display-only rows; keyWithID is always null here.
             */
            fun readOnly(type: FormEntryType, key: String, strOrgValue: String?, intOrgValue: Int?,childView: View?) : FormEntryHolder {
                return FormEntryHolder(type,true,key,strOrgValue,intOrgValue,childView,null)
            }

            /**
             * Builds a holder for input rows; only addCategorySelector passes a keyWithID.
             */
            fun editable(type: FormEntryType, key: String, strOrgValue: String?, intOrgValue: Int?,childView: View?,keyWithID:String? = null) : FormEntryHolder {
                return FormEntryHolder(type,false,key,strOrgValue,intOrgValue,childView,keyWithID)
            }
        }
    }

    /**
     * Inner container with id formLayout; every row is added to and removed from it, so it must be
     * found in onFinishInflate before any add call, or the lateinit read throws.
     */
    private lateinit var layout : LinearLayout

    /**
     * One holder per row in the order added, Hidden rows included; the bulk and key-lookup methods
     * below walk it from front to back.
     */
    private val entryList:ArrayList<FormEntryHolder> = ArrayList()

    /**
     * Returns the live list itself, so callers that change it change the form's bookkeeping too.
     */
    val allFormEntries : ArrayList<FormEntryHolder>
    get() {
        return entryList
    }

    /**
     * The shorter constructors chain down to this one, defaulting to the platform scrollViewStyle
     * and no style resource.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.scrollViewStyle)
    constructor(context: Context) : this(context, null)

    /**
     * Runs after the XML children exist, which is the earliest point at which formLayout can be
     * looked up.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        layout = findViewById(R.id.formLayout)
    }

    /**
     * Only rows that registered an editable function react; Text, LabeledText and Hidden rows keep
     * their state.
     */
    fun setAllFormEntriesEditable(editable:Boolean) {
        entryList.forEach {
            it.setEditableFn?.also {f ->
                f(editable)
            }
        }
    }

    /**
     * Puts every row that has a reset function back to its build-time default, which also drops
     * any value set through setIntValue or setStringValue.
     */
    fun resetAllFormEntries() {
        entryList.forEach {
            it.resetToDefaultFn?.also {f ->
                f()
            }
        }
    }

    /**
     * Gives every visible text_label the same width so the value columns line up. Two passes are
     * needed because the common width is known only after every label has been measured.
     */
    fun alignLabels() {
        var maxWidth = 0
        entryList.forEach {
            it.childView?.let {
                val textLabel = it.findViewById<TextView>(R.id.text_label)
                if( textLabel != null &&
                    textLabel.visibility == View.VISIBLE ) {
                    // Measures the drawn width of the label string with the label's own paint,
                    // independent of the view's current width.
                    val w = textLabel.paint.measureText(textLabel.text.toString())
                    if(maxWidth < w) {
                        // Rounds up, so the widest label is not cut by a fraction of a pixel; for
                        // example, widths 80.2 and 95.6 leave maxWidth at 96.
                        maxWidth = Math.ceil(w.toDouble()).toInt()
                    }
                }
            }
        }

        entryList.forEach {
            it.childView?.let {
                val textLabel = it.findViewById<TextView>(R.id.text_label)
                if(textLabel != null &&
                    textLabel.visibility == View.VISIBLE) {
                    // Padding is added back because measureText covers only the glyphs; for
                    // example, padding 8 and 8 with maxWidth 96 gives 112.
                    val fixedSize = textLabel.paddingLeft + textLabel.paddingRight + maxWidth
                    textLabel.layoutParams.width = fixedSize
                }
            }
        }
    }

    /**
     * Display-only row with no label. It registers no reset, editable or setter function, so bulk
     * calls and setStringValue leave it as it is.
     */
    fun addText(key:String, value:String) : FormEntryHolder {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_01_disp,layout,false)
        layout.addView(v)
        val holder = FormEntryHolder.readOnly(FormEntryType.Text,key,value, null, v)
        entryList.add(holder)

        val text = v.findViewById<TextView>(R.id.text_view)
        text.text = value
        return holder
    }

    /**
     * Setter for labeled text rows. It shows any value through toString, so setIntValue(key, 5)
     * shows "5". It changes only the view, not holder.strValue.
     */
    class LabeledTextSetter(private val text: TextView) : (Any) -> Unit {
        override fun invoke(p1: Any) {
            text.text = p1.toString()
        }
    }

    /**
     * Read-only label and value row. Its value can still be replaced by key through the setters,
     * but it is never reset or disabled.
     */
    fun addLabeledText(label:String, key:String, value:String) : FormEntryHolder {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_02_label, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.readOnly(FormEntryType.LeabeledText,key,value, null, v)
        entryList.add(holder)

        val textLabel = v.findViewById<TextView>(R.id.text_label)
        textLabel.text = label

        val text = v.findViewById<TextView>(R.id.text_view)
        text.text = value

        holder.setSetModifiedValueFn(
            LabeledTextSetter(
                text
            )
        )

        return holder
    }

    /**
     * Holder without a view, so a value can travel with the form entries. strValue is set directly
     * because no listener exists to fill it, and with no function slots, bulk reset and the
     * setters leave it alone.
     */
    fun addHidden(key:String, value:String) : FormEntryHolder {
        val holder = FormEntryHolder.editable(FormEntryType.Hidden,key,value, null, null)
        entryList.add(holder)
        holder.strValue = value;
        return holder
    }

    // SEEKBAR
    class SeekBarProgressListener(
        private val minValue: Int,
        private val holder: FormEntryHolder,
        private val textValue: TextView,
        private val onProgressChangedByUser: (Int) -> Unit
    ) : SeekBar.OnSeekBarChangeListener {
        /**
         * Maps the bar's zero-based progress back to the form's range; for example, minValue 10
         * and progress 5 give 15. Holder and label follow every change, but the callback runs only
         * for moves made by the user, not for progress set by reset or setters.
         */
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val v = progress + minValue
            holder.intValue = v;
            textValue.text = v.toString()
            if(fromUser)
                onProgressChangedByUser(progress + minValue)

        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Replaces the listener that addSeekBar installed, so an onChange given there stops being
     * called. The holder must come from addSeekBar, because both views are looked up through
     * childView with !!.
     */
    fun setOnProgressChangedHandler(
        holder: FormEntryHolder,
        minValue: Int,
        maxValue: Int,
        onProgressChangedByUser: (Int) -> Unit
    ) {
        val seekBar = holder.childView!!.findViewById<SeekBar>(R.id.slider_view)
        val textValue = holder.childView!!.findViewById<TextView>(R.id.text_value)
        seekBar.setOnSeekBarChangeListener(
            SeekBarProgressListener(minValue, holder, textValue, onProgressChangedByUser)
        )
    }

    class SeekBarChangeListener(
        private val minValue: Int,
        private val holder: FormEntryHolder,
        private val textValue: TextView,
        private val onChange: ((Int) -> Unit)?
    ) : SeekBar.OnSeekBarChangeListener {
        /**
         * Unlike SeekBarProgressListener, this calls onChange for every change, including progress
         * set by reset or setIntValue. It can therefore also fire while addSeekBar applies the
         * default, whenever that moves the bar.
         */
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val v = progress + minValue
            holder.intValue = v
            textValue.text = v.toString()
            onChange?.also {
                it(progress + minValue)
            }
        }
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    class SeekBarReset(
        private val holder: FormEntryHolder,
        private val textValue: TextView,
        private val value: Int,
        private val seekBar: SeekBar,
        private val minValue: Int
    ) : () -> Unit {
        /**
         * Sets intValue and the label directly as well as the bar, because setting progress to the
         * value it already has does not call the change listener. For example, min 10 and default
         * 15 give progress 5.
         */
        override fun invoke() {
            holder.strValue = null
            holder.intValue = value
            textValue.text = value.toString()
            seekBar.progress = value - minValue
        }
    }

    class SeekBarEditable(private val seekBar: SeekBar) : (Boolean) -> Unit {
        /**
         * Only the bar is disabled; the number label stays as it is.
         */
        override fun invoke(enable: Boolean) {
            seekBar.isEnabled = enable
        }
    }

    class SeekBarModified(
        private val minValue: Int,
        private val maxValue: Int,
        private val textValue: TextView,
        private val seekBar: SeekBar,
        private val holder: FormEntryHolder
    ) : (Any) -> Unit {
        /**
         * Clamps the pushed value into minValue..maxValue before applying it. With range 10..20,
         * the value 25 gives progress 10 and shows 20, and 3 gives progress 0 and shows 10.
         * Non-Int values are ignored, so setStringValue does nothing on a seek bar.
         */
        override fun invoke(p1: Any) {
            if (p1 is Int) {
                var progress = p1 - minValue
                progress = min(progress, maxValue - minValue)
                progress = max(progress, 0)
                val ui_v = progress + minValue
                textValue.text = ui_v.toString()
                seekBar.progress = progress
                holder.intValue = ui_v
            }
        }
    }

    /**
     * Whether the label shows depends only on label being non-blank. value is the default in form
     * units, not a progress position.
     */
    fun addSeekBar(label:String, key:String, showLabel:Boolean, minValue:Int, maxValue:Int, value:Int, onChange:((Int) -> Unit)? = null ) : FormEntryHolder
    {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_04_slider, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.editable(FormEntryType.SeekBar,key,null,value, v)
        entryList.add(holder)

        val textLabel = v.findViewById<TextView>(R.id.text_label)
        if(!label.isBlank()) {
            textLabel.text = label
            textLabel.visibility = View.VISIBLE
        } else {
            textLabel.visibility = View.GONE
        }

        val seekBar = v.findViewById<SeekBar>(R.id.slider_view)
        // Progress starts at 0, so the bar spans only the width of the range; for example, 10..20
        // gives max 10, and the listeners add minValue back.
        seekBar.max = maxValue - minValue

        val textValue = v.findViewById<TextView>(R.id.text_value)
        seekBar.setOnSeekBarChangeListener(
            SeekBarChangeListener(minValue, holder, textValue, onChange)
        )

        holder
            .setResetToDefaultFn(
                SeekBarReset(
                    holder,
                    textValue,
                    value,
                    seekBar,
                    minValue
                )
            )
            .setSetEditableFn(
                SeekBarEditable(
                    seekBar
                )
            )
            .setSetModifiedValueFn(
                SeekBarModified(
                    minValue,
                    maxValue,
                    textValue,
                    seekBar,
                    holder
                )
            )

        // Applies the default once so the bar, label and intValue start at value.
        holder.resetToDefaultFn?.invoke()

        return holder;
    }

    // SPINNER

    class SpinnerItemSelected(
        private val holder: FormEntryHolder,
        private val values: ArrayList<String>,
        private val onSelected: ((Int, String) -> Unit)?
    ) : AdapterView.OnItemSelectedListener {
        /**
         * Stores both the position and its text. This also runs for selections made by code, such
         * as the one from reset, so onSelected can fire without a user action.
         */
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            holder.intValue = position
            holder.strValue = values[position]
            onSelected?.also {
                it(position, values[position])
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    class SpinnerReset(
        private val holder: FormEntryHolder,
        private val spinnerView: Spinner,
        private val index: Int
    ) : () -> Unit {
        /**
         * Writes intValue itself because setSelection to the current position does not reach
         * onItemSelected; strValue stays null until the listener runs.
         */
        override fun invoke() {
            holder.strValue = null
            holder.intValue = index
            spinnerView.setSelection(index)
        }
    }

    class SpinnerEditable(private val spinnerView: Spinner) : (Boolean) -> Unit {
        override fun invoke(enable: Boolean) {
            spinnerView.isEnabled = enable
        }
    }

    class SpinnerModified(
        private val values: ArrayList<String>,
        private val spinnerView: Spinner,
        private val holder: FormEntryHolder
    ) : (Any) -> Unit {
        /**
         * An Int is matched against the items by its decimal text, not used as a position. With
         * values ["0","5","10"], setIntValue(key, 10) selects position 2. A String is matched
         * exactly, and only the first match is used. With no match nothing changes, and strValue
         * is left for the selection listener to update.
         */
        override fun invoke(p1: Any) {
            if (p1 is Int) {
                val index: Int = p1
                for (i in values.indices) {
                    if (values[i] == index.toString()) {
                        spinnerView.setSelection(i)
                        holder.intValue = i
                        break
                    }
                }
            } else if (p1 is String) {
                for (i in values.indices) {
                    if (values[i] == p1) {
                        spinnerView.setSelection(i)
                        holder.intValue = i
                        break
                    }
                }
            }
        }
    }

    /**
     * index is the default position. The same values list backs the adapter and the listeners, so
     * positions always refer to it.
     */
    fun addSpinner(label:String, key:String, values:ArrayList<String>, index:Int, onSelected:((Int,String) -> Unit)? = null) : FormEntryHolder {

        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_05_list, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.editable(FormEntryType.Spinner,key,null,index, v)
        entryList.add(holder)

        val textLabel = v.findViewById<TextView>(R.id.text_label)
        // Only an empty label hides the label view; a label made of spaces stays visible, unlike
        // the seek bar row.
        if(label.isEmpty()) {
            textLabel.visibility = View.GONE
        } else {
            textLabel.text = label
        }

        // The adapter uses the dropdown item layout for the closed spinner as well as for its
        // list.
        val listAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, values)
        val spinnerView: Spinner = v.findViewById(R.id.spinner_view)
        spinnerView.adapter = listAdapter
        spinnerView.onItemSelectedListener =
            SpinnerItemSelected(holder, values, onSelected)

        holder
            .setResetToDefaultFn(
                SpinnerReset(
                    holder,
                    spinnerView,
                    index
                )
            )
            .setSetEditableFn(
                SpinnerEditable(
                    spinnerView
                )
            )
            .setSetModifiedValueFn(
                SpinnerModified(
                    values,
                    spinnerView,
                    holder
                )
            )

        holder.resetToDefaultFn?.invoke()

        return holder
    }

    // IP address

    class IpTextWatcher(
        private val ip: IntArray,
        private val index: Int,
        private val textEdit: EditText,
        private val textEdits: Array<EditText>,
        private val holder: FormEntryHolder
    ) : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        /**
         * Each of the four fields has its own watcher writing into one shared array slot. A number
         * above 255 is cut to 255 and written back with this watcher detached, so the setText does
         * not re-enter here, and the cursor goes to the end. For example, typing "300" leaves
         * "255". Empty or non-numeric text throws NumberFormatException, which is swallowed, so
         * strValue keeps its last address.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            try {
                val text = s.toString()
                val org = text.toInt()
                val v = min(org, 255)
                ip[index] = v
                if (org != v) {
                    textEdit.removeTextChangedListener(this)
                    textEdit.setText(v.toString())
                    textEdit.setSelection(v.toString().length)
                    textEdit.addTextChangedListener(this)
                }
                var i = 0
                val n = textEdits.size
                val stringBuilder = StringBuilder()
                while (i < n) {
                    val s_ = textEdits[i].getText().toString()
                    stringBuilder.append(s_).append(if (i != n - 1) "." else "")
                    ++i
                }
                holder.strValue = stringBuilder.toString()
            } catch (e: NumberFormatException) {
            }
        }
    }

    class IpReset(
        private val holder: FormEntryHolder,
        private val textEdits: Array<EditText>,
        private val ip: IntArray
    ) : () -> Unit {
        /**
         * Each setText runs that field's watcher, so after the fourth field strValue holds the
         * full default address again, even though it was cleared first.
         */
        override fun invoke() {
            holder.strValue = null
            holder.intValue = null
            for (i in textEdits.indices) {
                textEdits[i].setText(ip[i].toString())
            }
        }
    }

    class IpEditable(private val textEdits: Array<EditText>) : (Boolean) -> Unit {
        override fun invoke(enable: Boolean) {
            textEdits.forEach { t ->
                t.isEnabled = enable
            }
        }
    }

    /**
     * Registers no setter, so setStringValue does not change an IP row.
     */
    fun addIpAddress(key:String, value:String) : FormEntryHolder {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_06_ipaddr, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.editable(FormEntryType.IpAddress,key,value, null, v)
        entryList.add(holder)

        val textEdits = arrayOf(v.findViewById<EditText>(R.id.text_ip1),
            v.findViewById<EditText>(R.id.text_ip2),
            v.findViewById<EditText>(R.id.text_ip3),
            v.findViewById<EditText>(R.id.text_ip4))

        val ip = intArrayOf(0,0,0,0)

        try {
            // Each unescaped '.' in the pattern matches any single character, and find takes the
            // first match anywhere in value. If nothing matches, group throws, and the catch keeps
            // the parts parsed so far, with the rest at 0.
            val m = Pattern.compile("(\\d+).(\\d+).(\\d+).(\\d+)").matcher(value)
            m.find()
            ip[0] = m.group(1).toInt()
            ip[1] = m.group(2).toInt()
            ip[2] = m.group(3).toInt()
            ip[3] = m.group(4).toInt()
        } catch (e: java.lang.Exception) {}

        // The watchers get a copy, so typing never changes ip, which keeps the default that
        // IpReset writes back.
        val backuped = Arrays.copyOf(ip,ip.size)
        textEdits.forEachIndexed { index, editText ->

            editText.addTextChangedListener(
                IpTextWatcher(
                    backuped,
                    index,
                    editText,
                    textEdits,
                    holder
                )
            )
        }

        holder
            .setResetToDefaultFn(
                IpReset(
                    holder,
                    textEdits,
                    ip
                )
            )
            .setSetEditableFn(
                IpEditable(
                    textEdits
                )
            )

        holder.resetToDefaultFn?.invoke()

        return holder
    }

    // TEXT INPUT

    enum class TextInputType {
        Normal, Password, Digits }

    class TextInputWatcher(
        private val holder: FormEntryHolder
    ) : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        /**
         * Mirrors every change, including setText from reset and from the setter, so strValue
         * follows the field's text.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            holder.strValue = s.toString()
        }
    }

    class TextInputReset(
        private val holder: FormEntryHolder,
        private val text: EditText,
        private val value: String
    ) : () -> Unit {
        override fun invoke() {
            // strValue is cleared, then refilled with value by TextInputWatcher during setText.
            holder.strValue = null
            holder.intValue = null
            text.setText(value)
        }
    }

    class TextInputEditable(private val text: EditText) : (Boolean) -> Unit {
        override fun invoke(enable: Boolean) {
            text.isEnabled = enable
        }
    }

    class TextInputModified(
        private val textInputType: TextInputType,
        private val text: EditText,
        private val holder: FormEntryHolder
    ) : (Any) -> Unit {
        /**
         * Casts to String, so setIntValue on a text input row throws ClassCastException. strValue
         * is also set here, to the same text the watcher has just written.
         */
        override fun invoke(p1: Any) {
            val value = p1 as String
            if (textInputType == TextInputType.Password) {
                text.setText(value)
                // Moves the cursor to the end of the new password text.
                text.setSelection(value.length)
            } else {
                text.setText(value)
            }
            holder.strValue = value
        }
    }

    /**
     * The watcher is attached before the input type is chosen and before the reset, so the first
     * setText already fills strValue.
     */
    fun addTextInput(label:String, key:String, value:String, textInputType: TextInputType) : FormEntryHolder {
        val li = LayoutInflater.from(context)

        val v = li.inflate(R.layout.setup_form_07_08_text, layout, false) as LinearLayout
        layout.addView(v)

        val holder = FormEntryHolder.editable(FormEntryType.TextInput,key,value, null, v)
        entryList.add(holder)

        val textLabel = v.findViewById<TextView>(R.id.text_label)
        if(label.isEmpty())
            textLabel.visibility = View.GONE
        else
            textLabel.text = label

        val text = v.findViewById<EditText>(R.id.text_edit)

        text.addTextChangedListener(
            TextInputWatcher(
                holder
            )
        )
        when(textInputType) {
            TextInputType.Password ->
            {
                // Adding the password variation to the text class hides the typed characters.
                text.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            TextInputType.Digits -> {
                text.inputType = InputType.TYPE_CLASS_NUMBER
                // The key listener accepts only the ten digits, so signs and decimal points cannot
                // be typed.
                text.keyListener = DigitsKeyListener.getInstance("0123456789")
            }
            else -> {
                text.inputType = InputType.TYPE_CLASS_TEXT
            }
        }

        holder.setResetToDefaultFn(
            TextInputReset(
                holder,
                text,
                value
            )
        )
            .setSetEditableFn(
                TextInputEditable(
                    text
                )
            )
            .setSetModifiedValueFn(
                TextInputModified(
                    textInputType,
                    text,
                    holder
                )
            )

        holder.resetToDefaultFn?.invoke()

        return holder
    }

    // TIME PICKER

    class TimePickerChanged(private val holder: FormEntryHolder) : TimePicker.OnTimeChangedListener {
        override fun onTimeChanged(view: TimePicker, hour: Int, minute: Int) {
            // Written as "HH:mm", the form the value is given in, e.g. 7 h 5 min gives "07:05".
            val strTime = String.format("%02d:%02d", hour, minute)
            holder.strValue = strTime
        }
    }

    class TimePickerEditable(private val timePickerView: TimePicker) : (Boolean) -> Unit {
        override fun invoke(enable: Boolean) {
            timePickerView.isEnabled = enable
        }
    }

    /**
     * militaryTime only switches the picker to 24-hour display; the stored text stays HH:mm on the
     * 0 to 23 hour scale either way. No setter is registered, so setStringValue cannot change the
     * time.
     */
    fun addTimePicker(key:String, value:String, militaryTime:Boolean = false) : FormEntryHolder {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_09_12_timepicker, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.editable(FormEntryType.TimePicker,key,value, null, v)
        entryList.add(holder)

        val timePickerView: TimePicker = v.findViewById(R.id.timepicker_view)
        timePickerView.setIs24HourView(militaryTime)
        timePickerView.setOnTimeChangedListener(TimePickerChanged(holder))

        // Parses value again on every reset; for example, "7:05" gives hour 7 and minute 5.
        // Setting hour and minute runs TimePickerChanged whenever the picker changes, which
        // refills strValue.
        holder.setResetToDefaultFn {
            holder.strValue = null
            holder.intValue = null
            var time:Pair<Int,Int>? = null
            try {
                val m = Pattern.compile("(\\d+):(\\d+)").matcher(value)
                // With no match, group throws, and the catch leaves time null, which selects the
                // fallback below.
                m.find()
                time =  Pair(m.group(1).toInt(),m.group(2).toInt())
            } catch ( e:Exception) { }

            // Fall back to the current time when the value is missing or out of range
            if(time == null || (time.first < 0 || 23 < time.first) ||(time.second < 0 || 59 < time.second)) {

                val cal = Calendar.getInstance()
                time = Pair(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
            }

            val h = time.first
            val m = time.second
            // The hour and minute properties need API level 23 or later.
            timePickerView.hour = h
            timePickerView.minute = m

        }.setSetEditableFn(
            TimePickerEditable(
                timePickerView
            )
        )

        holder.resetToDefaultFn?.invoke()

        return holder
    }

    // DATE PICKER

    class DateChangedListener(
        private val holder: FormEntryHolder,
        private val fmt: SimpleDateFormat
    ) : DatePicker.OnDateChangedListener {
        override fun onDateChanged(
            view: DatePicker,
            year: Int,
            monthOfYear: Int,
            dayOfMonth: Int
        ) {
            // monthOfYear is zero-based like Calendar.MONTH, so it passes straight through. The
            // time of day comes from the current clock, but the yyyy-MM-dd format drops it.
            val cal = Calendar.getInstance()
            cal[year, monthOfYear] = dayOfMonth
            val str = fmt.format(cal.time)
            holder.strValue = str
        }
    }

    class DatePickerReset(
        private val holder: FormEntryHolder,
        private val datePicker: DatePicker,
        private val cal: Calendar
    ) : () -> Unit {
        /**
         * Moves the picker back to the date parsed at build time; strValue is cleared and refilled
         * only if the picker reports a change.
         */
        override fun invoke() {
            holder.strValue = null
            holder.intValue = null
            datePicker.updateDate(
                cal[Calendar.YEAR],
                cal[Calendar.MONTH],
                cal[Calendar.DAY_OF_MONTH]
            )
        }
    }

    class DatePickerEditable(private val datePicker: DatePicker) : (Boolean) -> Unit {
        override fun invoke(enable: Boolean) {
            datePicker.isEnabled = enable
        }
    }

    /**
     * value is read as yyyy-MM-dd; text that fails to parse falls back to today. The format uses
     * the default locale and lenient parsing, so a month of 13 rolls into the next year. No setter
     * is registered.
     */
    fun addDatePicker(key:String, value:String) : FormEntryHolder {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_11_datepicker, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.editable(FormEntryType.DatePicker,key,value, null, v)
        entryList.add(holder)

        val fmt = SimpleDateFormat("yyyy-MM-dd")
        var date:Date
        try {
            date = fmt.parse(value)
        } catch (e:Exception) {
            date = Date()
        }

        val cal = Calendar.getInstance()
        cal.time = date
        val datePicker = v.findViewById<DatePicker>(R.id.datepicker_view)
        // init sets the start date and the listener in one call, before the reset runs.
        datePicker.init(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH],
            DateChangedListener(
                holder,
                fmt
            )
        )

        holder
            .setResetToDefaultFn(
                DatePickerReset(
                    holder,
                    datePicker,
                    cal
                )
            )
            .setSetEditableFn(
                DatePickerEditable(
                    datePicker
                )
            )

        // The first reset calls updateDate with the date the picker was just given.
        holder.resetToDefaultFn?.invoke()
        return holder
    }

    // SWITCH

    class SwitchChanged(
        private val holder: FormEntryHolder,
        private val onChange: ((Boolean) -> Unit)?
    ) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
            // The state is stored as the text "On" or "Off", the same form the default value is
            // read in and the callers compare with.
            holder.strValue = if(isChecked) "On" else "Off"
            if (onChange != null) {
                onChange(isChecked)
            }
        }
    }

    class SwitchReset(
        private val holder: FormEntryHolder,
        private val switchView: Switch,
        private val value: String
    ) : () -> Unit {
        /**
         * setChecked calls the listener only when the state changes, so if the default matches the
         * current state strValue stays null. Only the exact string "On" checks the switch.
         */
        override fun invoke() {
            holder.strValue = null
            holder.intValue = null
            val isChecked = value == "On"
            switchView.isChecked = isChecked
        }
    }

    class SwitchEditable(private val switchView: Switch) : (Boolean) -> Unit {
        override fun invoke(enable: Boolean) {
            switchView.isEnabled = enable
        }
    }

    class SwitchModified(
        private val switchView: Switch,
        private val holder: FormEntryHolder
    ) : (Any) -> Unit {
        override fun invoke(p1: Any) {
            // Only String values are accepted; any other type throws ClassCastException. Any text
            // other than "On" unchecks the switch.
            switchView.isChecked = p1 as String == "On"
            // Reads the state back from the switch rather than from p1, so strValue is always "On"
            // or "Off". Because SwitchChanged is attached, setting isChecked here also calls
            // onChange when the state flips.
            holder.strValue = if(switchView.isChecked) "On" else  "Off"
        }
    }

    /**
     * A value of "On" checks the switch; any other text leaves it off. The label is shown even
     * when empty.
     */
    fun addSwitch(label:String, key:String, value:String, onChange:((Boolean) ->Unit)? = null) : FormEntryHolder {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_10_switch, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.editable(FormEntryType.Switch,key,value, null, v)
        entryList.add(holder)

        val textLabel = v.findViewById<TextView>(R.id.text_label)
        textLabel.text = label


        val switchView = v.findViewById<Switch>(R.id.switch_view)

        holder.setResetToDefaultFn(
            SwitchReset(
                holder,
                switchView,
                value
            )
        )
            .setSetEditableFn(
                SwitchEditable(
                    switchView
                )
            )
            .setSetModifiedValueFn(
                SwitchModified(
                    switchView,
                    holder
                )
            )

        holder.resetToDefaultFn?.invoke()
        // Set after the first reset, so showing the default value does not count as a change.
        switchView.setOnCheckedChangeListener(
            SwitchChanged(
                holder,
                onChange
            )
        )

        return holder
    }

    // IMAGE

    class ImageClickListener(private val onClick: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View) {
            onClick()
        }
    }

    class ImageEditable(private val view: View) : (Boolean) -> Unit {
        /**
         * Image rows have no input to disable, so bulk enabling and disabling leave the image and
         * its click handler working.
         */
        override fun invoke(enable: Boolean) {
            // Nothing to do
        }
    }

    /**
     * Replaces the click listener set by addImage; it does nothing when the holder's view has no
     * form_image.
     */
    fun setImageClickHandler(holder:FormEntryHolder, onClick: () -> Unit) {
        holder.childView?.findViewById<ImageView>(R.id.form_image)?.also {
            it.setOnClickListener(ImageClickListener(onClick))
        }
    }

    class ImageCoverClickListener(
        private val onClick: (() -> Unit)?
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            onClick?.also {
                it()
            }
        }
    }
    /**
     * The reset loads value with centerCrop, while the setter loads use fitCenter, so the default
     * and later images can be scaled differently. Global.glideSignature is passed with every load,
     * so cached images are also keyed by it.
     */
    fun addImage(label:String, key:String, value:String, onClick:(() -> Unit)? = null) : FormEntryHolder {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_12_image, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.editable(FormEntryType.Coverart,key,value, null, v)
        entryList.add(holder)

        val textLabel = v.findViewById<TextView>(R.id.text_label)
        textLabel.text = label

        val img = v.findViewById<ImageView>(R.id.form_image)
        img.setOnClickListener(
            ImageCoverClickListener(
                onClick
            )
        )

        holder
            .setResetToDefaultFn {
                holder.strValue = null
                holder.intValue = null
                GlideApp.with(context)
                    .load(value)
                    .signature(Global.glideSignature)
                    .apply(RequestOptions().centerCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(img)
            }
            .setSetEditableFn(
                ImageEditable(
                    v
                )
            )
            .setSetModifiedValueFn {
                // A pair carries the thumbnail and the full image url; the full image is preferred
                if (it is Pair<*, *>) {
                    val pair = it
                    // Both parts are cast to String, so a pair holding anything else throws
                    // ClassCastException.
                    val thumbUrl = pair.first as String
                    val imageUrl = pair.second as String
                    if (!imageUrl.isBlank()) {
                        // The full image is tried first; if it fails to load the thumbnail is
                        // loaded instead, and a null model shows the noart drawable.
                        GlideApp.with(context)
                            .load(imageUrl)
                            .signature(Global.glideSignature)
                            .error(GlideApp.with(context).load(thumbUrl)
                                .signature(Global.glideSignature))
                            .fallback(R.drawable.noart)
                            .apply(RequestOptions().fitCenter())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(img)

                    } else {
                        // With no full image url, only the thumbnail is loaded.
                        GlideApp.with(context)
                            .load(thumbUrl)
                            .signature(Global.glideSignature)
                            .fallback(R.drawable.noart)
                            .apply(RequestOptions().fitCenter())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(img)
                    }
                    // Stores both urls joined by a newline, thumbnail first; for example, "t.jpg"
                    // and "f.jpg" give "t.jpg\nf.jpg".
                    holder.strValue = "$thumbUrl\n$imageUrl"
                } else if (it is String) {
                    val coverart = it
                    GlideApp.with(context)
                        .load(coverart)
                        .signature(Global.glideSignature)
                        .fallback(R.drawable.noart)
                        .apply(RequestOptions().fitCenter())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(img)
                    // A plain String is both loaded and stored as is; an Int from setIntValue
                    // matches neither branch and is ignored.
                    holder.strValue = coverart
                }
            }

        holder.resetToDefaultFn?.invoke()

        return holder
    }

    // CATEGORY SELECTOR

    class CategoryTextWatcher(
        private val holder: FormEntryHolder
    ) : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Keeps strValue equal to the text, whether it was typed, set by reset or set by the
            // picker.
            holder.strValue = s.toString()
        }
    }

    /**
     * Opens FilterView for the category, seeded with the current text; the dialog reports the pick
     * back through onSelected on this same object.
     */
    class CategoryClick(
        private val context: Context,
        private val category: Category,
        private val text: EditText,
        private val holder: FormEntryHolder
    ) : View.OnClickListener,
        onCategorySelected {
        override fun onClick(p0: View?) {
            val frgView = FilterView(context, category, "", text.text.toString(), this)
            // Needs the fragment manager in Constants to be set before the click; the !! throws
            // otherwise.
            frgView.show(Constants.Companion.FRG_MGR!!, "")
        }

        override fun onSelected(key: String) {
            // setText already updates strValue through CategoryTextWatcher; the direct assignment
            // below stores the same key.
            text.setText(key)
            holder.strValue = key
        }
    }

    class CategoryReset(
        private val holder: FormEntryHolder,
        private val text: EditText,
        private val value: String
    ) : () -> Unit {
        override fun invoke() {
            holder.strValue = null
            holder.intValue = null
            text.setText(value)
        }
    }

    /**
     * Disables both the text field and the picker button, so neither typing nor the dialog can
     * change the value.
     */
    class CategoryEditable(private val text: EditText, private val button: ImageButton) : (Boolean) -> Unit {
        override fun invoke(enable: Boolean) {
            text.isEnabled = enable
            button.isEnabled = enable
        }

    }

    /**
     * keyWithID is only stored on the holder for callers to read. No setter is registered, so
     * setStringValue leaves this row unchanged.
     */
    fun addCategorySelector(label:String, key:String, value:String, category:Category, keyWithID:String?) : FormEntryHolder {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_13_catetory_selector, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.editable(FormEntryType.Category,key,value, null, v,keyWithID)
        entryList.add(holder)

        val textLabel = v.findViewById<TextView>(R.id.text_label)
        textLabel.text = label

        val text = v.findViewById<EditText>(R.id.text_edit)
        text.addTextChangedListener(
            CategoryTextWatcher(
                holder
            )
        )

        val button = v.findViewById<ImageButton>(R.id.btn_selector)
        button.setOnClickListener(
            CategoryClick(
                context,
                category,
                text,
                holder
            )
        )

        holder.setResetToDefaultFn(
            CategoryReset(
                holder,
                text,
                value
            )
        )
            .setSetEditableFn(
                CategoryEditable(
                    text,
                    button
                )
            )

        holder.resetToDefaultFn?.invoke()

        return holder
    }

    // CUSTOM_SELECTOR

    class CustomSelectorTextWatcher(
        private val holder: FormEntryHolder
    ) : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Keeps strValue equal to the text, including text put there by the choice dialog and
            // by reset.
            holder.strValue = s.toString()
        }
    }

    /**
     * Callback handed to onClickMore. Once the caller has the list, it shows a plain item dialog,
     * and the picked item goes first to onSelected and then into the text field, whose watcher
     * updates strValue.
     */
    class CustomSelectorStrListReady(
        private val context: Context,
        private val text: EditText,
        private val onSelected: ((String) -> Unit)?
    ) : (ArrayList<String>) -> Unit {
        override fun invoke(list: ArrayList<String>) {
            // Let the user pick one of the offered strings
            AlertDialog.Builder(context)
                .setItems(list.toTypedArray()) { _, which ->
                    val item = list[which]
                    onSelected?.also { f ->
                        f(item)
                    }
                    text.setText(item)
                }
                .show()
        }
    }

    /**
     * Asks the caller for choices under the key plus "-all"; for example, key "genre" requests
     * "genre-all" and passes the callback that shows them.
     */
    class CustomSelectorFieldClick(
        private val onClickMore: (String, (ArrayList<String>) -> Unit) -> Unit,
        private val key: String,
        private val strListReadyCB: (ArrayList<String>) -> Unit
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            onClickMore(
                "$key-all",
                strListReadyCB
            )
        }
    }

    /**
     * Same request as CustomSelectorFieldClick, used for the side button, which is wired on every
     * custom selector row.
     */
    class CustomSelectorButtonClick(
        private val onClickMore: (String, (ArrayList<String>) -> Unit) -> Unit,
        private val key: String,
        private val strListReadyCB: (ArrayList<String>) -> Unit
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            onClickMore(
                "$key-all",
                strListReadyCB
            )
        }
    }

    class CustomSelectorReset(
        private val holder: FormEntryHolder,
        private val text: EditText,
        private val value: String
    ) : () -> Unit {
        override fun invoke() {
            holder.strValue = null
            holder.intValue = null
            text.setText(value)
        }
    }

    class CustomSelectorEditable(
        private val text: EditText,
        private val button: ImageButton
    ) : (Boolean) -> Unit {
        /**
         * TYPE_NULL keeps the soft keyboard from opening while the row is disabled; enabling
         * switches the field to plain text input.
         */
        override fun invoke(enable: Boolean) {
            text.isEnabled = enable
            button.isEnabled = enable
            if(!enable)
                text.inputType = InputType.TYPE_NULL
            else
                text.inputType = InputType.TYPE_CLASS_TEXT
        }
    }

    /**
     * Reuses the category selector layout. When editable is false, the field takes no focus or
     * typed text and opens the choice list on click instead; the button opens it in either case.
     * No setter is registered.
     */
    fun addCustomSelector(
        label: String,
        key: String,
        value: String,
        editable: Boolean,
        onClickMore: (String, (ArrayList<String>) -> Unit) -> Unit,
        onSelected: ((String) -> Unit)? = null
    ) : FormEntryHolder {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_13_catetory_selector, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.editable(FormEntryType.CustomSelector,key,value, null, v)
        entryList.add(holder)

        val textLabel = v.findViewById<TextView>(R.id.text_label)
        textLabel.text = label

        val text = v.findViewById<EditText>(R.id.text_edit)
        text.addTextChangedListener(
            CustomSelectorTextWatcher(
                holder
            )
        )

        val strListReadyCB = CustomSelectorStrListReady(
            context,
            text,
            onSelected
        )

        if( !editable ) {
            text.inputType = InputType.TYPE_NULL
            text.isFocusable = false
            text.setOnClickListener(
                CustomSelectorFieldClick(
                    onClickMore,
                    key,
                    strListReadyCB
                )
            )
        }

        val button = v.findViewById<ImageButton>(R.id.btn_selector)
        button.setOnClickListener(
            CustomSelectorButtonClick(
                onClickMore,
                key,
                strListReadyCB
            )
        )
        holder
            .setResetToDefaultFn(
                CustomSelectorReset(
                    holder,
                    text,
                    value
                )
            )
            .setSetEditableFn(
                CustomSelectorEditable(
                    text,
                    button
                )
            )

        holder.resetToDefaultFn?.invoke()

        return holder
    }

    // FREQ STEPPER

    class FreqRangeHandler(val fmtDiv: Int, minVal: Int, maxVal: Int) {

        /**
         * Current bounds. They start as the given range, but reclac_range replaces them whenever
         * the field text parses as an Int.
         */
        var MIN: Int = minVal;
        var MAX: Int = maxVal;

        val min: Int get() = MIN

        val max: Int get() = MAX

        /**
         * Clamps to the current bounds; for example, with 87..960 the value 1000 gives 960 and 50
         * gives 87.
         */
        fun validate(value:Int): Int {
            if (min > value) {
                return min
            }
            if (max < value) {
                return max
            }
            return value
        }

        /**
         * For fmtDiv 1 and 1000 a value under 300 becomes 87 and one from 300 to 499 becomes 300;
         * for fmtDiv 1000000 one under 26 becomes 25 and one from 26 to 29 becomes 26. Larger
         * values pass unchanged. It runs after validate, so it can move a value that was
         * already clamped.
         */
        fun adjust(value: Int): Int {
            when (fmtDiv) {
                1 -> {
                    return if (value < 300) {
                        87;
                    } else if (value < 500) {
                        300
                    } else {
                        value
                    }
                }
                1000 -> {
                    return if (value < 300) {
                        87;
                    } else if (value < 500) {
                        300
                    } else {
                        value
                    }
                }
                1000000 -> {
                    return if (value < 26) {
                        25;
                    } else if (value < 30) {
                        26
                    } else {
                        value
                    }
                }
                else -> return value
            }
        }

        /**
         * Chooses new bounds from the value alone, for fmtDiv 1000 and 1000000 only; other fmtDiv
         * values keep the constructor range. For example, fmtDiv 1000 with 1200 sets 1000..8000,
         * and with 950 sets 87..960.
         */
        fun reclac_range( value: Int) {
            when (fmtDiv) {
                1000 -> {
                    if (value < 1000) {
                        MIN = 87;
                        MAX = 960;
                    } else {
                        MIN = 1000;
                        MAX = 8000;
                    }
                }
                1000000 -> {
                    if (value < 30) {
                        MIN = 25;
                        MAX = 108;
                    } else {
                        MIN = 30;
                        MAX = 800;
                    }
                }
            }
        }

    }

    /**
     * Turns the stored integer text into display text according to fmtDiv. fmtDiv 1 shows it
     * unchanged, and any fmtDiv not handled below gives an empty string.
     */
    class FreqFormatter(val fmtDiv:Int) {
        fun format(str: String): String {
            var str = str
            var result = ""
            when (fmtDiv) {
                1 -> {
                    result = str
                }

                1000 -> {
                    val dot = str.lastIndexOf(46.toChar()) // '.'
                    val l = str.length
                    // With no dot, the last two digits are dropped unless only one or two digits
                    // remain; "98500" shows "985", and "87" shows "87".
                    if (dot < 0) {
                        result = if (l == 1 || l == 2) {
                            str
                                .substring(0, l)
                        } else {
                            str.substring(0, l - 2)
                        }
                    } else {
                        // With a dot, the part before it is kept and the part after it is trimmed
                        // the same way, so "98.500" shows "98.5". A non-numeric part throws
                        // NumberFormatException.
                        var mega_iv = str.substring(0, dot).toInt()
                        val kilo_iv = str.substring(dot + 1).toInt()
                        if (kilo_iv >= 1000) {
                            mega_iv++
                        }
                        str = kilo_iv.toString()
                        val lk = str.length
                        result = if (lk == 1 || lk == 2) {
                            "$mega_iv"
                        } else {
                            "$mega_iv.${str.substring(0, lk - 2)}"
                        }
                    }
                }

                // For fmtDiv 100 the value is hundredths shown with two decimals, e.g. "9810"
                // shows "98.10".
                100 -> result = "%d.%02d".format(str.toInt() / 100, str.toInt() % 100)

                // Both branches return the text as it came in, since the dot is put back where it
                // was.
                1000000 -> {
                    val dot = str.lastIndexOf(46.toChar()) // '.'
                    val l = str.length
                    result = if (dot < 0) {
                        str
                            .substring(0, l)
                    } else {
                        "${str.substring(0, dot)}.${str.substring(dot + 1)}"
                    }
                }
            }
            return result
        }
    }

    class FreqButtonClick(
        private val minusButton: Button,
        private val stepValue: Int,
        private val rangeHandler: FreqRangeHandler,
        private val text: EditText,
        private val formatter: FreqFormatter
    ) : View.OnClickListener {
        /**
         * One listener serves both buttons and tells them apart by identity with minusButton.
         */
        override fun onClick(view: View) {
            val on_down = view === minusButton

            // Steps from the shared model's freqStr, not the field text. When freqStr does not
            // parse as an Int, the lower bound is used as the start.
            val value = MusicXModelHolder.musicXModel.freqStr
            var iv: Int
            iv = value.toIntOrNull() ?: rangeHandler.min
            iv = if (on_down) {
                iv - stepValue
            } else {
                iv + stepValue
            }
            // Clamps first, then adjust may move the result. With fmtDiv 1000, bounds 87..960 and
            // step 5, pressing minus at 90 gives 85, which is clamped to 87 and kept by adjust.
            iv = rangeHandler.validate(iv)
            iv = rangeHandler.adjust(iv)
            val freqStr = iv.toString()

            // The model is written before setText. setText then runs FreqTextWatcher, which writes
            // freqStr again from the displayed text.
            MusicXModelHolder.musicXModel.freqStr = freqStr
            text.setText(formatter.format(freqStr))
        }
    }

    class FreqTextWatcher(
        private val holder: FormEntryHolder,
        private val rangeHandler: FreqRangeHandler
    ) : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        /**
         * Every edit, including text set by the buttons or by reset, is written to both the shared
         * model and the holder. With fmtDiv 100 the text "98.10" is read back as 9810. The range
         * is recalculated only when the text parses as an Int.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // movePointRight(2) turns the display text back into hundredths, and toInt drops any
            // further decimals, so "98.105" gives 9810; text that is not a number gives null.
            val iv = if (rangeHandler.fmtDiv == 100) s.toString().toBigDecimalOrNull()?.movePointRight(2)?.toInt() else s.toString().toIntOrNull()
            // When the text does not parse, the raw display text is stored in freqStr unchanged.
            MusicXModelHolder.musicXModel.freqStr = iv?.toString() ?: s.toString()
            holder.strValue = s.toString()
            holder.intValue = iv
            iv?.let { value ->
                rangeHandler.reclac_range(value)
            }
        }
    }

    class FreqReset(
        private val holder: FormEntryHolder,
        private val text: EditText,
        private val formatter: FreqFormatter,
        private val value: Int
    ) : () -> Unit {
        override fun invoke() {
            holder.strValue = null
            // intValue is set to the default, then setText runs FreqTextWatcher. The watcher sets
            // strValue to the displayed text and intValue to whatever that text parses to.
            holder.intValue = value
            text.setText(formatter.format(value.toString()))
        }
    }

    class FreqEditable(
        private val text: EditText,
        private val minusButton: Button,
        private val plusButton: Button
    ) : (Boolean) -> Unit {
        override fun invoke(enable: Boolean) {
            text.isEnabled = enable
            minusButton.isEnabled = enable
            plusButton.isEnabled = enable
        }
    }

    /**
     * value, minValue, maxValue and stepValue are in stored integer units, and fmtDiv selects both
     * the display format and the range rules. The watcher is attached before the reset, so the
     * first display already writes freqStr into the shared model and may replace the bounds.
     */
    fun addFreqStepper(label:String, unit:String, key:String, value:Int, minValue:Int, maxValue:Int, stepValue:Int, fmtDiv:Int) : FormEntryHolder {
        val li = LayoutInflater.from(context)
        val v = li.inflate(R.layout.setup_form_14_freq_stepper, layout, false)
        layout.addView(v)
        val holder = FormEntryHolder.editable(FormEntryType.FreqStepper,key,null, value, v)
        entryList.add(holder)

        val textLabel = v.findViewById<TextView>(R.id.text_label)
        if(!label.isBlank())
            textLabel.text = label
        else
            textLabel.visibility = View.GONE

        val rangeHandler =
            FreqRangeHandler(
                fmtDiv,
                minValue,
                maxValue
            )
        val formatter =
            FreqFormatter(
                fmtDiv
            )

        val text = v.findViewById<EditText>(R.id.text_freq)
        text.addTextChangedListener(
            FreqTextWatcher(
                holder,
                rangeHandler
            )
        )

        val textUnit = v.findViewById<TextView>(R.id.text_unit)
        if(!unit.isBlank())
            textUnit.text = unit
        else
            textUnit.visibility = View.GONE

        val minusButton = v.findViewById<Button>(R.id.btn_minus)
        val plusButton = v.findViewById<Button>(R.id.btn_plus)
        val onClickTuner = FreqButtonClick(
            minusButton,
            stepValue,
            rangeHandler,
            text,
            formatter
        )

        minusButton.setOnClickListener(onClickTuner)
        plusButton.setOnClickListener(onClickTuner)

        holder
            .setResetToDefaultFn(
                FreqReset(
                    holder,
                    text,
                    formatter,
                    value
                )
            )
            .setSetEditableFn(
                FreqEditable(
                    text,
                    minusButton,
                    plusButton
                )
            )

        holder.resetToDefaultFn?.invoke()

        return holder
    }

    /**
     * Removes only the views this form added; Hidden holders have no view and are just dropped
     * from the list. Holders returned earlier keep their callbacks but no longer belong to the
     * form.
     */
    fun removeAllFormEntries() {
        entryList.forEach {
            if( it.childView != null ) {
                layout.removeView(it.childView)
            }
        }
        entryList.clear()
    }

    /**
     * Applies the value to every row with that key, not just the first. Rows without a setter, or
     * whose setter ignores an Int, stay as they are.
     */
    fun setIntValue(key:String, value:Int) {
        entryList.forEach {
            if (it.key == key) {
                it.setModifiedValueFn?.also {f ->
                    f(value)
                }
            }
        }
    }

    /**
     * Same lookup as setIntValue but passes a String. Spinner rows match it by item text, switch
     * rows compare it with "On", and image rows load it as a url.
     */
    fun setStringValue(key:String, value:String) {
        entryList.forEach {
            if (it.key == key) {
                it.setModifiedValueFn?.also {f ->
                    f(value)
                }
            }
        }
    }

}
