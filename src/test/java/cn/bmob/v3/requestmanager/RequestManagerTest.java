/*
 * Drives RequestManager under Robolectric with the server and manager from StandIn. It covers the
 * first-call handshake that saves hosts and secretKey, the failure codes for a missing appKey or a
 * bad secret reply, and query results delivered to get, find and SQL-style listeners. The request
 * helper builds POST BmobRequests whose body map holds the params under "params". Query tests set
 * parameters through setRequestParams before calling query or queryCache. The cache test shows
 * that cached answers depend only on table and query data.
 */
package cn.bmob.v3.requestmanager;

import static cn.bmob.v3.requestmanager.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.StandInServer;
import cn.bmob.v3.datatype.BmobQueryResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.http.request.BmobRequest;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SQLQueryListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.util.BmobPreferences;
import cn.bmob.v3.util.BmobUtils;
import cn.bmob.v3.util.CacheUtils;

import com.android.volley.Request.Method;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
	/**
	 * Result type for find and get queries; tests read name and score after conversion.
	 */
	public static class Board {
		String objectId;
		String name;
		int score;
	}

	/**
	 * With prefix "api", once the handshake has saved an api host, the request's url is that host
	 * plus the path, as a later test checks.
	 */
	private static BmobRequest request(String prefix, String url, JSONObject params) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("params", params);
		// Uses the manager's context, so the request reads the same preferences the manager
		// writes.
		return new BmobRequest(StandIn.manager().mContext, Method.POST, prefix, url, map);
	}

	/** The listener's answer: the data, or the failure's code. */
	private static XListener into(final AtomicReference<Object> answer) {
		return new XListener() {
			public void onSuccess(JsonElement result) {
				answer.set(result);
			}

			public void onFailure(int code, String msg) {
				answer.set(code);
			}
		};
	}

	@Test
	public void withoutAppKeyNothingIsSentAnd9001ArrivesOnTheMainLooper() {
		RequestManager manager = StandIn.manager();
		BmobPreferences preferences = new BmobPreferences(manager.mContext);
		String appKey = preferences.getValue("appKey", "");
		// appKey is removed for this test and restored in finally, so later tests still have it.
		preferences.remove("appKey");
		try {
			final AtomicReference<Object> answer = new AtomicReference<Object>();
			final AtomicBoolean started = new AtomicBoolean();
			manager.initThenSend(request("api", "/8/timestamp", new JSONObject()), new XListener() {
				public void onSuccess(JsonElement result) {
				}

				public void onFailure(int code, String msg) {
					answer.set(code);
				}

				public void onStart() {
					started.set(true);
				}
			});
			// Nothing is delivered synchronously: the failure is posted to the main looper, which
			// runs only when idled.
			assertEquals(null, answer.get());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(9001, answer.get());
			// onStart must not fire when the request is rejected before sending.
			assertFalse(started.get());
		} finally {
			preferences.putValue("appKey", appKey);
		}
	}

	@Test
	public void theHandshakeSavesTheInitHostsOnceAndLaterCallsGoStraightThrough() throws Exception {
		StandInServer server = StandIn.server();
		RequestManager manager = StandIn.manager();
		JSONObject params = new JSONObject().put("data", new JSONObject().put("mobilePhoneNumber", "13900000001"));
		AtomicReference<Object> first = new AtomicReference<Object>();
		// This first call triggers the handshake before the SMS request itself.
		manager.initThenSend(request("api", "/8/request_sms_code", params), into(first));
		assertTrue(await(first) instanceof JsonElement);
		String host = "http://127.0.0.1:" + server.port();
		// The handshake stored the server's address under the "api" key.
		assertEquals(host, new BmobPreferences(manager.mContext).getValue("api", ""));
		String secretKey = BmobUtils.secretKey;
		BmobRequest next = request("api", "/8/request_sms_code", params);
		// A request built after the handshake already resolves its url against the saved host.
		assertEquals(host + "/8/request_sms_code", next.url);
		AtomicReference<Object> second = new AtomicReference<Object>();
		manager.initThenSend(next, into(second));
		assertTrue(await(second) instanceof JsonElement);
		// secretKey is unchanged, which shows the second call did not repeat the handshake.
		assertEquals(secretKey, BmobUtils.secretKey);
	}

	@Test
	public void aSecretReplyWithoutAUsableResponseIdEndsIn9015() throws Exception {
		StandIn.server();
		final AtomicReference<String> responseId = new AtomicReference<String>();
		HttpServer secretServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Always answers 200 with the same eight-byte body, and adds Response-Id only when one is
		// set for the round.
		secretServer.createContext("/", exchange -> {
			if (responseId.get() != null) {
				exchange.getResponseHeaders().set("Response-Id", responseId.get());
			}
			exchange.sendResponseHeaders(200, 8);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("c2VjcmV0".getBytes("UTF-8"));
			}
		});
		secretServer.start();
		StandIn.proxyTo(secretServer.getAddress().getPort());
		try {
			// A missing header and one shorter than 16 characters must both end in 9015, because
			// the key needs 16 characters.
			for (String id : new String[] { null, "too-short" }) {
				responseId.set(id);
				AtomicReference<Object> answer = new AtomicReference<Object>();
				// send is called directly with the init prefix instead of going through
				// initThenSend.
				StandIn.manager().send(request("init", "http://open.bmob.cn/8/secret", new JSONObject()), into(answer));
				assertEquals(9015, await(answer));
			}
		} finally {
			secretServer.stop(0);
			StandIn.server();
		}
	}

	/**
	 * Builds a /8/find body with table name c and query object data, the two parts that also
	 * decide the cache path.
	 */
	private static BmobRequest find(String table, JSONObject data) throws Exception {
		return request("api", "/8/find", new JSONObject().put("c", table).put("data", data));
	}

	private static FindListener<Board> findInto(final AtomicReference<Object> answer) {
		return new FindListener<Board>() {
			public void onSuccess(List<Board> boards) {
				answer.set(boards);
			}

			public void onError(int code, String msg) {
				answer.set(code);
			}
		};
	}

	@Test
	public void queryGetsOneObjectAListAndAListWithItsCount() throws Exception {
		StandInServer server = StandIn.server();
		String chess = server.put("Board", new JSONObject().put("name", "chess").put("score", 64));
		server.put("Board", new JSONObject().put("name", "go").put("score", 361));
		RequestManager manager = StandIn.manager();

		final AtomicReference<Object> one = new AtomicReference<Object>();
		// An objectId in data asks for one object, which GetListener receives as a single Board.
		manager.setRequestParams(find("Board", new JSONObject().put("objectId", chess)));
		manager.query(Board.class, new GetListener<Board>() {
			public void onSuccess(Board board) {
				one.set(board);
			}

			public void onFailure(int code, String msg) {
				one.set(code);
			}
		}, true);
		assertEquals(64, ((Board) await(one)).score);

		AtomicReference<Object> list = new AtomicReference<Object>();
		// The where clause filters by name, so only one of the two rows matches.
		manager.setRequestParams(find("Board", new JSONObject().put("where", new JSONObject().put("name", "go"))));
		manager.query(Board.class, findInto(list), true);
		List<?> boards = (List<?>) await(list);
		assertEquals(1, boards.size());
		assertEquals(361, ((Board) boards.get(0)).score);

		final AtomicReference<Object> counted = new AtomicReference<Object>();
		// Empty data matches both rows, and the SQL listener gets them with a count of 2.
		manager.setRequestParams(find("Board", new JSONObject()));
		manager.query(Board.class, new SQLQueryListener<Board>() {
			public void done(BmobQueryResult<Board> result, BmobException e) {
				counted.set(e != null ? e : result);
			}
		}, true);
		BmobQueryResult<?> result = (BmobQueryResult<?>) await(counted);
		assertEquals(2, result.getCount());
		assertEquals(2, result.getResults().size());
	}

	@Test
	public void queryCacheAnswersFromWhatTheQueryCachedAnd9009Otherwise() throws Exception {
		StandIn.server().put("Card", new JSONObject().put("name", "ace"));
		RequestManager manager = StandIn.manager();
		JSONObject ace = new JSONObject().put("where", new JSONObject().put("name", "ace"));
		manager.setRequestParams(find("Card", ace));
		AtomicReference<Object> queried = new AtomicReference<Object>();
		manager.query(Board.class, findInto(queried), true);
		JSONObject king = new JSONObject().put("where", new JSONObject().put("name", "king"));
		manager.setRequestParams(find("Card", king));// the next query, set up before this one's answer
		assertEquals(1, ((List<?>) await(queried)).size());

		AtomicReference<Object> cached = new AtomicReference<Object>();
		BmobRequest again = find("Card", ace);
		again.params.put("timestamp", 1L);// the same query at another time
		manager.setRequestParams(again);
		// queryCache answers synchronously, since cached is read without await, and returns true
		// when a fresh file exists.
		assertTrue(manager.queryCache(Board.class, findInto(cached), 60000));
		assertEquals("ace", ((Board) ((List<?>) cached.get()).get(0)).name);

		// Rebuilds the same path from the params so the file can be aged directly.
		File file = new File(CacheUtils.getCachePath(manager.mContext, again.params));
		// Two minutes old against a 60000 ms limit makes the cache stale.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 120000));
		AtomicReference<Object> stale = new AtomicReference<Object>();
		assertFalse(manager.queryCache(Board.class, findInto(stale), 60000));
		// A stale cache returns false and gives the listener 9009.
		assertEquals(9009, stale.get());

		AtomicReference<Object> none = new AtomicReference<Object>();
		manager.setRequestParams(find("Card", king));
		// The king query was set up but never run, so no file exists and the answer is again 9009.
		assertFalse(manager.queryCache(Board.class, findInto(none), 60000));
		assertEquals(9009, none.get());
	}
}
