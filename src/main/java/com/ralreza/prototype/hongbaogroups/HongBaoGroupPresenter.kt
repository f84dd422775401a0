/*
 * The presenter sends two network requests through NetModel. Its callbacks turn each response into
 * a YHandler message whose what code names the request and whose obj is either the result or an
 * Exception. handleMessage passes these to the attached view. Each request kind keeps a Cancelable
 * handle that blocks a duplicate request until its message is handled or detach cancels it.
 */
package com.ralreza.prototype.hongbaogroups

import android.os.Message
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.exception.ApiException
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.network.Cancelable
import com.ralreza.prototype.network.NetCallback
import com.ralreza.prototype.network.NetModel

class HongBaoGroupPresenter(private val netModel: NetModel,private val lHandler: YHandler) : HongBaoGroupContact.Presenter {

    private var view: HongBaoGroupContact.View? = null
    private var getGroupCancelable: Cancelable? = null
    private var queryRightCancelable: Cancelable? = null

    override fun getGroupList() {
        // A non-null handle means a request is in flight; repeat calls are ignored until
        // handleMessage or detach clears it.
        if (getGroupCancelable != null) {
            return
        }
        getGroupCancelable = netModel.request("hongBao/getGroupList",null,GetGroupListCallback())
    }

    override fun queryRight(group: HongBaoProto.HongBaoGroup) {
        // Same single-flight rule: a click on another group is ignored while one query is pending.
        if (queryRightCancelable != null) {
            return
        }
        // The request body is a serialized QueryRightRequest carrying only the group id; the
        // callback keeps the full group to return.
        queryRightCancelable = netModel.request("hongBao/qiangWenHao",
                HongBaoProto.QueryRightRequest.newBuilder().setId(group.id).build().toByteArray(),
                QueryRightCallback(group))
    }

    override fun attach(view: HongBaoGroupContact.View) {
        this.view = view
        lHandler.register(this)
    }

    override fun detach() {
        // The two pending requests are cancelled and their handles cleared, so new requests can
        // start after a later attach.
        lHandler.unregister()
        getGroupCancelable?.cancel()
        queryRightCancelable?.cancel()
        getGroupCancelable = null
        queryRightCancelable = null
    }

    override fun handleMessage(msg: Message) {
        // Messages arriving with no attached view are dropped, and the handle stays set.
        val v = view ?: return
        when (msg.what) {
            WHAT_GET_GROUP_LIST -> {
                msg.obj.let {
                    if (it is Exception) {
                        v.onGroupList(null,it)
                    } else if (it is List<*>) {
                        // GetGroupListCallback sends only a HongBaoGroup list under this code, so
                        // the unchecked cast holds.
                        v.onGroupList(it as List<HongBaoProto.HongBaoGroup>,null)
                    }
                }
                // The handle is cleared even when obj has an unexpected type and no callback
                // fired.
                getGroupCancelable = null
            }
            WHAT_QUERY_RIGHT -> {
                msg.obj.let {
                    if (it is Exception) {
                        v.onQueryRight(null,it)
                    } else if (it is HongBaoProto.HongBaoGroup) {
                        v.onQueryRight(it,null)
                    }
                }
                queryRightCancelable = null
            }
        }
    }

    inner class GetGroupListCallback : NetCallback {
        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
            // For this endpoint code 1 is success; any other code becomes an ApiException carrying
            // code and msg.
            if (code == 1) {
                try {
                    val groups = arrayListOf<HongBaoProto.HongBaoGroup>()
                    val groupList = HongBaoProto.HongBaoGroup.GroupList.parseFrom(data)
                    // Current time in epoch seconds, matching endTime's unit; for example, endTime
                    // = now + 600 becomes 600.
                    val nowTime: Int = (System.currentTimeMillis() / 1000).toInt()
                    for (h in groupList.groupsList) {
                        // 结束时间换算为距现在的秒数
                        val group = h.toBuilder().setEndTime(h.endTime - nowTime).build()
                        groups.add(group)
                    }
                    lHandler.send(WHAT_GET_GROUP_LIST,groups)
                } catch (e: Exception) {
                    // Parse errors go to the view as an error instead of escaping the network
                    // callback.
                    onFailure(e)
                }
            } else {
                onFailure(ApiException(code, msg))
            }
        }
        override fun onFailure(e: Exception?) {
            lHandler.send(WHAT_GET_GROUP_LIST,e)
        }
    }

    inner class QueryRightCallback(private val group: HongBaoProto.HongBaoGroup) : NetCallback {
        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
            // Code 0 attaches the parsed QueryRightResponse as right, code 1 returns the group
            // unchanged, and other codes report an ApiException.
            when (code) {
                0 -> {
                    val response = HongBaoProto.QueryRightResponse.parseFrom(data)
                    lHandler.send(WHAT_QUERY_RIGHT,group.toBuilder().setRight(response).build())
                }
                1 -> {
                    lHandler.send(WHAT_QUERY_RIGHT,group)
                }
                else -> {
                    onFailure(ApiException(code, msg))
                }
            }
        }
        override fun onFailure(e: Exception?) {
            lHandler.send(WHAT_QUERY_RIGHT,e)
        }
    }

    companion object {
        /**
         * What codes that tell the two result kinds apart in handleMessage.
         */
        private const val WHAT_GET_GROUP_LIST = 1
        private const val WHAT_QUERY_RIGHT = 2
    }

}
