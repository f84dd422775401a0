/*
 * Runs one end-to-end flow against a HongBaoServer on localhost. It opens the group list, rejects
 * an ended group, opens a group's hong bao list and pages it. It then picks up a newly added hong
 * bao, grabs money twice, hits an empty one, and finally checks the error shown once the server is
 * down.
 */
package com.ralreza.prototype.hongbaolist

import HongBaoServer
import android.app.Activity
import android.os.SystemClock
import android.widget.ListView
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.hongbaogroups.HongBaoGroupActivity
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class HongBaoActivityTest {

    private lateinit var list: ListView

    private fun open(activity: Activity) = activity.apply { list = findViewById(android.R.id.list)!! }

    private fun tap(position: Int) = list.performItemClick(null, position, 0)

    // Polls up to 401 times at 25 ms, about 10 s, and idles the main looper each time so posted
    // callbacks run before the check.
    private fun waitFor(condition: () -> Boolean) =
        Assert.assertTrue((0..400).any { Thread.sleep(25); ShadowLooper.idleMainLooper(); condition() })

    // Matches the regex against the comma-joined adapter rows, then a newline, then the latest
    // toast.
    private fun waitFor(text: String) = waitFor {
        val rows = list.adapter?.run { (0 until count).joinToString { getItem(it).toString() } }
        Regex(text).containsMatchIn("$rows\n${ShadowToast.getTextOfLatestToast()}")
    }

    @Test
    fun doesEachJob() {
        val hongBaos = (1..3).map { HongBao.newBuilder().setId(it).setMoney(50).setCount(it).build() }.toMutableList()
        // One group ends 60 s from now and one ended 60 s ago. The page size is 2.
        val server = HongBaoServer(listOf(60, -60).map { HongBaoGroup.newBuilder().setId(it).setEndTime((System.currentTimeMillis() / 1000).toInt() + it).build() },
            mapOf(60 to hongBaos), 2)
        val groups = open(Robolectric.setupActivity(HongBaoGroupActivity::class.java))
        // Accepts 5x seconds as well, in case time has passed since setup.
        waitFor("Group 60: (60|5\\d) s left, Group -60: -6\\d s left")
        tap(1)
        waitFor("This group has ended")
        tap(0)
        waitFor { Shadows.shadowOf(groups).peekNextStartedActivity() != null }
        open(Robolectric.buildActivity(HongBaoListActivity::class.java, Shadows.shadowOf(groups).nextStartedActivity).setup().get())
        // The server sorts by descending id, so page 0 holds ids 3 and 2, followed by a More row.
        waitFor("Hong bao 3, Hong bao 2, More")
        tap(2)
        waitFor("2, Hong bao 1, More")
        // Adds to the same list the server holds, so the server sees the new hong bao without a
        // restart.
        hongBaos += HongBao.newBuilder().setId(4).build()
        SystemClock.sleep(5000)
        waitFor("^Hong bao 4, Hong bao 3")
        tap(1)
        // Hong bao 3 holds 50 split over 3, so 50/3 gives 16 and leaves 34 over 2. The next tap
        // gives 34/2 = 17.
        waitFor("You got 16")
        tap(1)
        waitFor("You got 17")
        tap(0)
        // Hong bao 4 was built with count 0, so the server has nothing to give.
        waitFor("Empty or unknown hong bao")
        server.stop()
        open(groups)
        tap(0)
        waitFor("Connection refused")
    }
}
