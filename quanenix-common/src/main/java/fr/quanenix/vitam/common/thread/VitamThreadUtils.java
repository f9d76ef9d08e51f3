/*
 * Gives each thread its own VitamSession, created empty on first use and then kept for that
 * thread.
 */
package fr.quanenix.vitam.common.thread;

/**
 * Per-thread session.
 */
public final class VitamThreadUtils {

    private static final ThreadLocal<VitamSession> SESSION = ThreadLocal.withInitial(VitamSession::new);

    private VitamThreadUtils() {
    }

    /**
     * @return the current thread's session
     */
    public static VitamSession getVitamSession() {
        return SESSION.get();
    }
}
