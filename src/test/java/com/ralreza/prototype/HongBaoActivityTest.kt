package com.ralreza.prototype

import HongBaoServer
import android.app.Activity
import android.app.ListFragment
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.hongbaogroups.HongBaoGroupActivity
import com.ralreza.prototype.hongbaolist.HongBaoListActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit.SECONDS

/** Starts each screen as its host would, against the stub server on this machine. */
@RunWith(RobolectricTestRunner::class)
class HongBaoActivityTest {

    private lateinit var server: HongBaoServer
    private lateinit var screen: ListFragment

    @After
    fun stopServer() = server.stop()

    private fun open(activity: Activity) = activity.apply { screen = fragmentManager.findFragmentById(android.R.id.content) as ListFragment }

    private fun rows() = screen.listAdapter?.run { (0 until count).joinToString { getItem(it).toString() } }

    private fun tap(position: Int) = screen.listView.performItemClick(null, position, 0)

    /** Runs the main looper until the network thread's answer has reached the screen. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        fail()
    }

    private fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun groupScreen() {
        val now = (System.currentTimeMillis() / 1000).toInt()
        server = HongBaoServer(listOf(60, -60).mapIndexed { i, left -> HongBaoGroup.newBuilder().setId(i + 1).setEndTime(now + left).build() }, mapOf())
        val activity = open(Robolectric.setupActivity(HongBaoGroupActivity::class.java))
        waitFor { rows()?.matches(Regex("Group 1: (59|60) s left, Group 2: -6[01] s left")) == true }

        tap(0)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(HongBaoListActivity::class.java.name, intent.component!!.className)
        assertEquals(1, HongBaoGroup.parseFrom(intent.getByteArrayExtra("arg_hongbao_group")).id)

        tap(1)
        waitForToast("This group has ended")
        assertNull(shadowOf(activity).nextStartedActivity)

        server.stop()
        tap(0)
        waitForToast("Connection refused")
    }

    @Test
    fun listScreen() {
        val hongBaos = (1..3).map { HongBao.newBuilder().setId(it).setMoney(50).setCount(it).build() }.toMutableList()
        server = HongBaoServer(listOf(), mapOf(7 to hongBaos), 2)
        val caller = Robolectric.setupActivity(Activity::class.java)
        HongBaoListActivity.start(caller, null, HongBaoGroup.newBuilder().setId(7).build())
        open(Robolectric.buildActivity(HongBaoListActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get())
        waitFor { rows() == "Hong bao 3: 50 left in 3, Hong bao 2: 50 left in 2" }
        tap(2)
        waitFor { rows()!!.endsWith(", Hong bao 1: 50 left in 1") }

        hongBaos += HongBao.newBuilder().setId(4).build()
        ShadowLooper.idleMainLooper(5, SECONDS)
        waitFor { rows()!!.startsWith("Hong bao 4: 0 left in 0, Hong bao 3") }

        tap(1)
        waitForToast("You got 16")
        assertEquals(listOf(34, 2), hongBaos[2].run { listOf(money, count) })
        tap(0)
        waitForToast("This hong bao is empty or unknown")
    }
}
