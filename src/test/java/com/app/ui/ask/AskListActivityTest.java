/*
 * Checks the questionnaire list screen against the stub server: the total in the header, paging
 * through the load-more footer, pull-down refresh, and answering a questionnaire through its
 * detail screen. Each test logs in as a fresh phone, builds the list activity and waits on the row
 * count, because the rows arrive from server calls after setup. Questionnaires a test publishes
 * are recorded in published and withdrawn after it, so later tests see only the server's own set.
 */
package com.app.ui.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.app.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Questionnaires (MyFragment questionnaire): the list with its count and pages, one answered. */
@RunWith(RobolectricTestRunner.class)
public class AskListActivityTest extends AppTestBase {

	/**
	 * Ids returned by server.publish; JUnit builds a new instance for each test, so this holds
	 * only the current test's ids.
	 */
	private final List<Integer> published = new ArrayList<Integer>();

	@After
	public void withdraw() {
		for (int id : published) {
			server.withdraw("asks", id);
		}
	}

	@SuppressWarnings("unchecked")
	static int askTotal() {
		// Asks for one item of page 1 with iscountall set and reads extraInfo.countTotal, so the
		// expected total comes from the server rather than from the screen.
		return (Integer) ((Map<String, Object>) call("ask/list", "page", "1", "size", "1", "iscountall", "1").get("extraInfo"))
				.get("countTotal");
	}

	@SuppressWarnings("unchecked")
	static int unlooked() {
		// Reads how many questionnaires the user has not opened; the answer test expects it to
		// drop by one once the detail screen opens.
		return (Integer) ((Map<String, Object>) call("ask/getaskunlookcount").get("extraInfo")).get("count");
	}

	@Test
	public void countsAndPagesByTheFooter() throws Exception {
		loginAs(phone());
		for (int i = 1; i <= 10; i++) {
			// i % 10 gives seconds 01 to 09 and then 00 for i = 10, so the ten titles get distinct
			// create times.
			published.add(server.publish("asks", "title", "旧问卷" + i, "createTime", "2000-01-01 00:00:0" + (i % 10)));
		}
		final int total = askTotal();
		// Ten published plus at least one already on the server, and at most twenty, so the list
		// takes exactly two pages of ten: the first shows 10 rows and one load-more click reaches
		// total.
		assertTrue(total > 10 && total <= 20);
		AskListActivity a = Robolectric.buildActivity(AskListActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView);
		final TextView more = (TextView) a.findViewById(R.id.btnLoadMore);
		waitUntil(() -> rows(list) == 10);
		assertEquals("共有问卷调查" + total + "个", text(a.getWindow().getDecorView(), R.id.total_text));
		assertEquals("加载更多", more.getText().toString());

		// For example, with a total of 12 the click adds the last 2 rows and the footer then says
		// everything is loaded.
		more.performClick();
		waitUntil(() -> rows(list) == total);
		assertEquals("已加载全部", more.getText().toString());

		// Pulling down reloads page 1, which drops the list back to 10 rows and restores the
		// load-more footer.
		pull(list, true);
		waitUntil(() -> rows(list) == 10 && !list.isRefreshing());
		assertEquals("加载更多", more.getText().toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void answersEveryQuestionOrIsRefused() throws Exception {
		loginAs(phone());
		AskListActivity a = Robolectric.buildActivity(AskListActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView);
		waitUntil(() -> rows(list) > 0);
		assertEquals("临沂购房意向调查", text(row(list, 0), R.id.title));
		assertEquals("未参与", text(row(list, 0), R.id.state));
		final int unlooked = unlooked();

		// Position 1 of the inner ListView is the first row, as a header sits at position 0; the
		// commission building test likewise taps position 2 to reach its second row.
		tapRow(list.getRefreshableView(), 1);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1000, started.requestCode);
		assertEquals("1", started.intent.getStringExtra("id"));
		AskDetailActivity d = Robolectric.buildActivity(AskDetailActivity.class, started.intent).setup().get();
		final PullToRefreshListView questions = (PullToRefreshListView) d.findViewById(R.id.listView);
		// Opening the detail marks the questionnaire as looked at, so the unlooked count falls by
		// one while the three questions load.
		waitUntil(() -> rows(questions) == 3 && unlooked() == unlooked - 1);
		assertEquals("临沂购房意向调查", text(d.getWindow().getDecorView(), R.id.title));
		assertEquals("您更关注哪类房源？", text(row(questions, 1), R.id.title));

		row(questions, 0).findViewById(R.id.two).performClick();
		row(questions, 1).findViewById(R.id.one).performClick();
		d.findViewById(R.id.commit).performClick();
		// Only two of the three questions are answered, so submitting is refused and the server
		// still reports the questionnaire unanswered.
		assertEquals("题目数和答案数不一致，请全部选择之后再提交！", toast());
		assertEquals(false, ((Map<String, Object>) call("ask/detail", "askid", "1").get("extraInfo")).get("isAnswered"));

		row(questions, 2).findViewById(R.id.three).performClick();
		d.findViewById(R.id.commit).performClick();
		waitUntil(() -> "提交成功".equals(toast()));
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// The saved selection for each question follows the button clicked on it: two, one, three.
		List<Map<String, Object>> saved = (List<Map<String, Object>>) call("ask/detail", "askid", "1").get("results");
		assertEquals("2 1 3", saved.get(0).get("answerUserSelectedLocal") + " " + saved.get(1).get("answerUserSelectedLocal")
				+ " " + saved.get(2).get("answerUserSelectedLocal"));

		Intent back = shadowOf(d).getResultIntent();
		// Hands the detail's result back to the list under the original request, after which the
		// first row shows it as taken part in.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, back);
		idle();
		assertEquals("已参与", text(row(list, 0), R.id.state));
	}
}
