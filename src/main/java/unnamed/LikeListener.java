package unnamed;

/**
 * Told by TipVoteUtils.LikeTask when a vote changes the list and when it has finished.
 */
public interface LikeListener {
    void notifyDataSetChanged();

    void deselectTip(int tipId);
}
