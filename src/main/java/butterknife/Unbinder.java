package butterknife;

public interface Unbinder {
    /**
     * Shared instance whose unbind() does nothing.
     */
    Unbinder EMPTY = new Unbinder() {
        @Override
        public void unbind() {
        }
    };

    void unbind();
}
