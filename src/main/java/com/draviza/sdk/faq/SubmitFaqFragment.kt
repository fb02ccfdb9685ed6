/*
 * Builds and sends an FAQ question form with a question-type picker, a text box with a length
 * counter, and a draggable three-column grid of attached images. The grid's data lives in the urls
 * list of an activity-scoped FaqViewModel, which onCreate fetches before any view or callback
 * reads it. An image is added by calling selectImage, which opens the album. onActivityResult then
 * passes the picked uri to FaqImageUtil.dealImage, and the grid redraws whenever urlsLive emits.
 * submitQuestion checks the input, joins the images' remote paths, adds role and server fields
 * from the launch extras or saved preferences, and sends the request. On success it clears the
 * images and sets turnToChat.
 */
package com.draviza.sdk.faq

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.ListPopupWindow
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.model.FaqSubmit
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.faq.ui.FaqSubmitRvAdapter
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.FaqImageUtil
import com.draviza.sdk.util.SharePrefUtil

import java.util.Collections
import java.util.LinkedHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SubmitFaqFragment : Fragment() {
    /**
     * Request code that onActivityResult checks to recognise results from the album picker.
     */
    private val REQUEST_ALBUM = 2001
    lateinit var faqViewModel: FaqViewModel
    lateinit var typeText: TextView
    lateinit var editText: EditText

    private lateinit var countTv: TextView

    /**
     * Maps each shown label to its type code. Insertion order follows the string array, so the
     * popup's positions line up with the key order.
     */
    var questionType = LinkedHashMap<String, String>()
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so any fragment of the same activity that asks this way gets
        // this same instance and its urls.
        faqViewModel = ViewModelProvider(requireActivity()).get(FaqViewModel::class.java)
        val typeList = resources.getStringArray(R.array.bbg_question_type)
        // Each entry reads as "code|label", so "1|Bug" stores "Bug" -> "1". A repeated label keeps
        // its first position but takes the later code.
        typeList.map {
            val code = it.substringBefore("|")
            questionType.put(it.substringAfter("|"), code)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.bbg_fragment_submit_faq, container, false)
        typeText = view.findViewById(R.id.question_type_tv)
        view.findViewById<RelativeLayout>(R.id.question_type_layout).apply {
            setOnClickListener {
                val popWindow = ListPopupWindow(requireActivity())
                popWindow.setAdapter(
                    ArrayAdapter(
                        requireActivity(), android.R.layout.simple_list_item_1, questionType.keys.toList()
                    )
                )
                popWindow.anchorView = it
                popWindow.width = WindowManager.LayoutParams.MATCH_PARENT
                popWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
                popWindow.isModal = true
                popWindow.setOnItemClickListener { adapterView, view, position, id ->
                    val selectedItem = questionType.keys.toList()[position]
                    typeText.text = selectedItem
                    popWindow.dismiss()
                }
                popWindow.show()
            }
        }
        countTv = view.findViewById(R.id.input_content_count)
        editText = view.findViewById(R.id.input_content_et)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shows the current length over 200, so 37 characters display "37/200".
                countTv.text = "${s?.length}/200"
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        recyclerView = view.findViewById<RecyclerView>(R.id.add_photo_list).apply {
            layoutManager = GridLayoutManager(requireActivity(), 3)
            adapter = FaqSubmitRvAdapter(this@SubmitFaqFragment)
        }

        //拖动事件
        val itemTouchCallback =
            object :
                ItemTouchHelper.SimpleCallback(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                    ItemTouchHelper.LEFT
                ) {
                // Swaps the items in the view model list as well as on screen, so the joined
                // remote paths follow the order the user dragged them into.
                override fun onMove(
                    recyclerView: RecyclerView,
                    source: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    Collections.swap(faqViewModel.urls, source.adapterPosition, target.adapterPosition)
                    recyclerView.adapter?.notifyItemMoved(source.adapterPosition, target.adapterPosition)
                    return true
                }

                // These flags replace the ones passed to the constructor. They allow dragging in
                // all four directions and no swipe, so onSwiped is not reached.
                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int {
                    val dragFlags =
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags)
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
            }
        ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView)

        // Redraws the whole grid on each emission. Because it is tied to viewLifecycleOwner, it
        // stops when the view is destroyed.
        faqViewModel.urlsLive.observe(viewLifecycleOwner) {
            recyclerView.adapter?.notifyDataSetChanged()
        }
        view.findViewById<Button>(R.id.submit_button).apply {
            setOnClickListener {
                submitQuestion()
            }
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes, cancelled picks and results without data, and returns
        // quietly when no uri is present.
        if (requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data ?: return
            // select image completed.
            FaqImageUtil.dealImage(requireActivity(), uri)
        }
    }

    /**
     * open album photo.
     */
    fun selectImage() {
        (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            recyclerView.windowToken,
            0
        )
        // Before this, the keyboard is hidden using recyclerView's window token, so selectImage
        // must only run after onCreateView. If no app handles ACTION_PICK, the start throws, and
        // the user gets a toast instead.
        try {
            val albumIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(albumIntent, REQUEST_ALBUM)
        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Photo App not found")
        }
    }

    private fun submitQuestion() {
        val text = editText.text?.toString()?.trim()
        if (text.isNullOrEmpty()) {
            showToast(getString(R.string.bbg_tips_feedback_content_can_not_empty))
            return
        }
        // A label that still reads the prompt text means no type was picked.
        if (typeText.text == getString(R.string.mapi_question_choose_question_type)) {
            showToast(getString(R.string.mapi_question_choose_question_type))
            return
        }
        // Joins non-empty paths with ";" and puts no separator before an empty path. For example,
        // "", "a", "", "b" gives "a;b".
        val imageUrl = StringBuffer().apply {
            for (data in faqViewModel.urls) {
                if (length > 0 && data.remotePath.isNotEmpty()) {
                    append(";")
                }
                append(data.remotePath)
            }
        }.toString()
        // Looks up the type code by the label now shown. The cast to Map<*, *> lets the TextView's
        // CharSequence be used as the key.
        val type = (questionType as Map<*, *>)[typeText.text].toString()
        LoadingDialog.show(requireActivity())
        CommonApiManager.retrofit(FaqApiManager) {
            setApi(
                FaqApiManager.service.submitQuestion(
                    FaqSubmit(type, text, imageUrl).apply {
                        // Uses the launch extra only when it is a HashMap that contains the role
                        // id key, and missing values become "". The last let ends in an
                        // assignment, so params is Unit when the role fields were filled and null
                        // otherwise.
                        val params =
                            requireActivity().intent.getSerializableExtra(SDKParamKey.SDK_PARAMS)
                                ?.let { params ->
                                    if (params is HashMap<*, *>) {
                                        params
                                    } else null
                                }
                                ?.let {
                                    if (it.containsKey(SDKParamKey.STRING_ROLE_ID)) it else null
                                }?.let {
                                    roleId = (it[SDKParamKey.STRING_ROLE_ID] ?: "") as String
                                    roleName = (it[SDKParamKey.STRING_ROLE_NAME] ?: "") as String
                                    serverId = (it[SDKParamKey.STRING_ZONE_ID] ?: "") as String
                                    serverName = (it[SDKParamKey.STRING_ZONE_NAME] ?: "") as String
                                }
                        // no role info in the launch params, fall back to the saved one
                        if (params == null) {
                            // Only reached when the launch extras gave no role info.
                            val roleInfo = SharePrefUtil.readObject(
                                requireActivity(),
                                SharePrefUtil.SP_ROLE_INFO
                            )
                            // When nothing usable is saved, all four fields are sent as empty
                            // strings.
                            if (roleInfo is SubmitRoleInfo) {
                                roleId = roleInfo.roleId
                                roleName = roleInfo.roleName
                                serverId = roleInfo.serverId
                                serverName = roleInfo.serverName
                            } else {
                                roleId = ""
                                roleName = ""
                                serverId = ""
                                serverName = ""
                            }
                        }
                    })
            )
            // Runs on the main thread, because setting the LiveData value and dismissing the
            // dialog need it.
            onSuccess {
                GlobalScope.launch(Dispatchers.Main) {
                    LoadingDialog.dismiss()
                    faqViewModel.resetUrl()
                    //切换回列表页，刷新下列表
                    faqViewModel.turnToChat.value = true
                }
            }
            // showToast also dismisses the loading dialog, so the failure path closes it too.
            onFailed { _, errorMsg ->
                showToast(errorMsg ?: "request failed.")
            }
        }
    }

    /**
     * Always dismisses the loading dialog first, even on validation errors where none was shown.
     * If the fragment is no longer attached, activity is null and no toast appears.
     */
    fun showToast(string: String) {
        GlobalScope.launch(Dispatchers.Main) {
            LoadingDialog.dismiss()
            Toast.makeText(activity ?: return@launch, string, Toast.LENGTH_LONG).show()
        }
    }
}
