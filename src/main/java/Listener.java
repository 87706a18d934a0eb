public interface Listener {
  void onStart(int first, int second);

  void onStop(int first, int second);
}
