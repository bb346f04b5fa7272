package butterknife;

public interface Unbinder {
    /**
     * Shared instance whose a() does nothing.
     */
    Unbinder a = new Unbinder() {
        @Override
        public void a() {
        }
    };

    void a();
}
