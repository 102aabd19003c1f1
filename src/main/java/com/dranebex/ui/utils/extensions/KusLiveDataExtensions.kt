/*
 * Extension helpers that edit a MutableLiveData holding a KusResult list by copying the list that
 * getDataOrNull returns, changing the copy and posting it back as a new KusResult.Success. It also
 * has combine helpers that merge two or three LiveData sources through a MediatorLiveData,
 * emitting only when every other source already holds a non-null value.
 */
package com.dranebex.ui.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation

@Suppress("NestedBlockDepth", "LoopWithTooManyJumpStatements")
internal fun <T> MutableLiveData<KusResult<List<T>>>.addToStart(obj: T) {
    // The set is seeded with obj, so obj comes first and later equal items are dropped;
    // mutableSetOf keeps insertion order, so current [b, a] plus obj a gives [a, b].
    val startingList = mutableSetOf(obj)
    value?.getDataOrNull()?.let {
        startingList.addAll(it.toMutableSet())
    }
    value = KusResult.Success(startingList.toList())
}

internal fun MutableLiveData<KusResult<List<KusConversation>>>.addOrReplace(conversation: KusConversation) {
    // With no current list, the fallback already holds conversation, so the search below finds it
    // at index 0 and the result is that single conversation.
    val startingList = value?.getDataOrNull()?.toMutableList() ?: mutableListOf(conversation)

    var currentIndex = -1
    for (index in startingList.indices) {
        if (startingList[index].id == conversation.id) {
            currentIndex = index
            break
        }
    }

    // Only the first id match is replaced; an unknown id is appended at the end, not the start.
    if (currentIndex == -1) {
        startingList.add(conversation)
    } else {
        startingList[currentIndex] = conversation
    }

    value = KusResult.Success(startingList)
}

internal operator fun MutableLiveData<KusResult<List<Any>>>.plusAssign(list: List<Any>) {
    // Backs `liveData += list`; items are appended without any duplicate check.
    val startingList = value?.getDataOrNull()?.toMutableList() ?: mutableListOf()
    startingList.addAll(list)

    value = KusResult.Success(startingList)
}

internal operator fun MutableLiveData<KusResult<List<Any>>>.plusAssign(obj: Any) {
    val startingList = value?.getDataOrNull()?.toMutableList() ?: mutableListOf()
    startingList.add(obj)

    value = KusResult.Success(startingList)
}

fun <A, B, Result> LiveData<A>.combine(
    other: LiveData<B>,
    combiner: (A, B) -> Result
): LiveData<Result> {
    val result = MediatorLiveData<Result>()

    // Each observer runs the combiner only when the other source's value is non-null, so nothing
    // is emitted until both have produced a value.
    result.addSource(this) { v1 ->
        other.value?.let { v2 ->
            result.value = combiner(v1, v2)
        }
    }

    result.addSource(other) { v2 ->
        this.value?.let { v1 ->
            result.value = combiner(v1, v2)
        }
    }

    return result
}

fun <A, B, C, Result> LiveData<A>.combine(
    other1: LiveData<B>,
    other2: LiveData<C>,
    combiner: (A, B, C) -> Result
): LiveData<Result> {
    val result = MediatorLiveData<Result>()

    // Same rule as the two-source version: each source's change emits only when the other two
    // values are non-null.
    result.addSource(this) { v1 ->
        val v2 = other1.value
        val v3 = other2.value

        if (v2 != null && v3 != null) {
            result.value = combiner(v1, v2, v3)
        }
    }

    result.addSource(other1) { v2 ->
        val v1 = this.value
        val v3 = other2.value

        if (v1 != null && v3 != null) {
            result.value = combiner(v1, v2, v3)
        }
    }

    result.addSource(other2) { v3 ->
        val v1 = this.value
        val v2 = other1.value

        if (v1 != null && v2 != null) {
            result.value = combiner(v1, v2, v3)
        }
    }

    return result
}
