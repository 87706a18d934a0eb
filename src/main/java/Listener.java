/**
 * Callback for action events given as an id and a value, and for answers given by question and
 * answer numbers.
 */
public interface Listener {
  void handleAction(int id, int value);

  void handleAnswer(int question, int answer);
}
