/**
 * One cell of Level.findPath's A* search. x is the row and y the column; cost is the distance
 * walked so far, heuristic the estimate to the target, and score their sum. state is 1 while the
 * node is open and 2 once it is closed.
 */
public final class PathNode {
    public PathNode parent;
    public int x;
    public int y;
    public int cost;
    public int heuristic;
    public int score;
    public int state;

    /**
     * score is stored as given, not summed here, so callers pass cost + heuristic.
     */
    public PathNode(PathNode parent, int x, int y, int cost, int heuristic, int score, int state) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.cost = cost;
        this.heuristic = heuristic;
        this.score = score;
        this.state = state;
    }
}
