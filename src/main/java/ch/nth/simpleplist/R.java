package ch.nth.simpleplist;

public final class R {

	private R() {
	}
	
}
