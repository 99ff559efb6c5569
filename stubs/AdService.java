// Stand-in for the ad service that GameUtil.sendEvent hands its events to: it logs each event
// and shows no ad.
public final class AdService {

	public static final void event(String name, int value) {
		System.out.println("AdService: " + name + " " + value + " (no ad shown)");
	}
}
