package lk.buddhism.dharmadeshana;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a fresh one each call, so intents for different tracks stay apart. */
public final class RequestCodes {

	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private RequestCodes() {
	}

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
