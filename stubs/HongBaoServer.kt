// Stand-in for the hong bao server on localhost:8080.
import com.google.protobuf.MessageLite
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.sun.net.httpserver.*
import java.net.InetSocketAddress

class HongBaoServer(private val groups: List<HongBaoGroup>, private val hongBaos: Map<Int, MutableList<HongBao>>, private val pageSize: Int = 10) {

    private val server = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
        createContext("/hongBao/", ::handle)
        start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val response = Response.newBuilder().setCode(1)
        fun fail(msg: String) = null.also { response.setCode(2).msg = msg }
        val data: MessageLite? = when (exchange.requestURI.path.substringAfterLast('/')) {
            "getGroupList" -> HongBaoGroup.GroupList.newBuilder().addAllGroups(groups).build()
            "qiangWenHao" -> with(QueryRightRequest.parseFrom(body)) { groups.find { it.id == id } }?.let {
                if (it.endTime >= System.currentTimeMillis() / 1000) it
                else QueryRightResponse.newBuilder().setMsg("This group has ended").build().also { response.code = 0 }
            } ?: fail("No such group")
            "getList" -> with(GetListRequest.parseFrom(body)) { hongBaos[groupId].orEmpty().sortedByDescending { it.id }.drop(page * pageSize) }
                .let { HongBao.HongBaoList.newBuilder().addAllHongBaos(it.take(pageSize)).build() }
            "getLeast" -> with(GetLeastRequest.parseFrom(body)) { hongBaos[groupId].orEmpty().filter { it.id > leastId } }
                .minByOrNull { it.id } ?: fail("Nothing new")
            else -> with(QiangRequest.parseFrom(body)) { hongBaos.values.firstNotNullOfOrNull { list ->
                val index = list.indexOfFirst { it.id == id && it.count > 0 }
                list.getOrNull(index)?.run {
                    list[index] = toBuilder().setMoney(money - money / count).setCount(count - 1).build()
                    QiangHongBaoResponse.newBuilder().setMoney(money / count).build()
                }
            } } ?: fail("Empty or unknown hong bao")
        }
        data?.let { response.setData(it.toByteString()) }
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.use { response.build().writeTo(it) }
    }
}
