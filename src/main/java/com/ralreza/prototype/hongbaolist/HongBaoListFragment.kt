package com.ralreza.prototype.hongbaolist

import android.app.ListFragment
import android.os.Bundle
import android.view.View
import android.widget.ListView
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.R
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.network.NetModel
import com.ralreza.prototype.ui.base.*

class HongBaoListFragment : ListFragment(), HongBaoListContact.View {

    private val handler = YHandler()
    private val presenter by lazy { HongBaoListPresenter(NetModel(activity), handler) }
    private val group by lazy { HongBaoGroup.parseFrom(arguments.getByteArray("group")) }
    private val hongBaos = arrayListOf<HongBao>()
    private val poll: Runnable = Runnable {
        if (isResumed) presenter.getLeast(group.id, hongBaos.firstOrNull()?.id ?: 0)
        handler.postDelayed(poll, POLL_MILLIS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.attach(this)
        presenter.getList(group.id, true)
        handler.postDelayed(poll, POLL_MILLIS)
    }

    override fun onDestroy() {
        presenter.detach()
        super.onDestroy()
    }

    override fun onListItemClick(l: ListView, v: View?, position: Int, id: Long) {
        if (position < hongBaos.size) presenter.qiang(hongBaos[position].id) else presenter.getList(group.id, false)
    }

    override fun onGetLList(append: Boolean, hongBaoList: List<HongBao>?, exception: Exception?) {
        if (hongBaoList == null) return toast(exception?.message)
        if (!append) hongBaos.clear()
        hongBaos.addAll(hongBaoList)
        show()
    }

    override fun onGetLeastHongBao(hongbao: HongBao?, exception: Exception?) {
        hongBaos.add(0, hongbao ?: return)
        show()
    }

    override fun onQiangResult(response: QiangHongBaoResponse?, exception: Exception?) =
        toast(response?.let { getString(R.string.qiang_result, it.money) } ?: exception?.message)

    private fun show() = show(hongBaos.map { getString(R.string.hong_bao_item, it.id, it.money, it.count) } + getString(R.string.more))

    companion object {
        private const val POLL_MILLIS = 5000L

        fun newInstance(route: RouteProto.Route?, groupBytes: ByteArray?) = HongBaoListFragment().apply {
            arguments = Bundle().apply { putByteArray("group", groupBytes) }
        }
    }
}
