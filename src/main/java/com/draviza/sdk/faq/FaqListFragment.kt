/*
 * Lists the logged-in user's FAQ questions from a FaqViewModel that it shares with the host
 * activity. A load runs when the view is created and again whenever turnToChat emits true.
 * FaqListLoadSuccess writes the response's list into questionList, and the observer of that list
 * rebuilds the adapter and shows or hides the empty text.
 */
package com.draviza.sdk.faq

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.faq.ui.FaqListRvAdapter
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.util.SharePrefUtil

class FaqListFragment() : Fragment() {
    var faqViewModel: FaqViewModel? = null
    lateinit var recyclerView: RecyclerView
    lateinit var emptyTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity so that its other screens share questionList and turnToChat;
        // onCreate runs before onCreateView, so the observers below find it set.
        faqViewModel = ViewModelProvider(requireActivity()).get(FaqViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.bbg_fragment_faq_list, container, false)
        emptyTextView = view.findViewById(R.id.empty_tv)
        recyclerView = view.findViewById(R.id.question_list)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        faqViewModel?.questionList?.observe(viewLifecycleOwner) { jsonObjects ->
            emptyTextView.visibility = if (jsonObjects.size > 0) View.GONE else View.VISIBLE
            recyclerView.adapter = FaqListRvAdapter(requireActivity(), jsonObjects)
        }
        // LiveData sends its current value again when an observer attaches, so a stored true
        // starts a second load next to the one below.
        faqViewModel?.turnToChat?.observe(viewLifecycleOwner) {
            if (it) {
                loadFaqList()
            }
        }
        loadFaqList()
        return view
    }

    private fun loadFaqList() {
        val data = SharePrefUtil.readObject(requireContext(), SharePrefUtil.SP_CURRENT_LOGIN_USER)
        if (data is CurrentLoginUser) {
            CommonApiManager.retrofit(FaqApiManager, FaqListLoadRequest(data, this))
        }
    }
}
