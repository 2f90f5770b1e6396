/*
 * Base RecyclerView adapter that keeps its items in an AsyncListDiffer, so submitted lists are
 * diffed off the main thread with the subclass's item callback before updates are dispatched.
 */
package com.valvolio.xtvmanager.base

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.pelraren.downloader.util.logd

abstract class BaseRVAdapter<T, Holder: RecyclerView.ViewHolder> : RecyclerView.Adapter<Holder>(),
    IFLayoutInflater{

    /**
     * Created on first access without synchronization, so that first access should come from one
     * thread.
     */
    val data: AsyncListDiffer<T> by lazy(LazyThreadSafetyMode.NONE) {
        AsyncListDiffer(this, getDiffCallback())
    }

    override fun getItemCount(): Int {
        return data.currentList.size
    }

    fun submitData(data: List<T>) {
        // The callback runs after the new list is committed, logging the submitted list.
        this.data.submitList(data){
            logd("submitData", "data:$data")
        }
    }

    abstract fun getDiffCallback(): DiffUtil.ItemCallback<T>

}
