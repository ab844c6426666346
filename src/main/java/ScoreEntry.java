/**
 * One place in a high-score table.
 */
public class ScoreEntry {
  String name;
  int score;

  public ScoreEntry(String name, int score) {
    this.name = name;
    this.score = score;
  }
}
