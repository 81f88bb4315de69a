/*
 * Tracks a working list of lesson cards whose review state is a CardState stored in each
 * TreeNode's tag, and saves or restores that state as a JSON array keyed by card name (toJson and
 * parse). buildDueList, importNames and restoreOrder each call reset and then rebuild the cards
 * list. buildDueList can also fill dueCards, which size() and toFilteredIndex then use in place of
 * cards. The lapses field acts as a level: 0 is treated as untested, values above 1 count as
 * learned, and 5 counts toward the score. parse calls initCards first, so every card of the
 * activity gets a fresh state before saved values overwrite it.
 */
package com.ixvebex.vokTrainer.data;

import android.util.JsonWriter;

import com.welvedex.mathetrainer.MainActivity;
import com.ixvebex.vokTrainer.download.CardState;
import com.ixvebex.vokTrainer.download.ReviewScheduler;
import com.ixvebex.vokTrainer.download.StreamParser;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

// this class maintains the current card progress for one lesson
// and also computes the due cards
public class CardProgress implements StreamParser {

	/**
	 * Supplies the full card set, lookups by name and the current date used for due checks.
	 */
	MainActivity activity = null;
	/**
	 * Working list, which may hold null slots from removeAt, importNames or the prefill in
	 * restoreOrder.
	 */
	ArrayList<TreeNode> cards = null;
	/**
	 * Stays null unless buildDueList with fullLevel finds a card at or below maxLevel.
	 */
	private ArrayList<TreeNode> dueCards = null;
	/**
	 * Cards whose lapses are at or below this level count as due in countDue and buildDueList.
	 */
	private int maxLevel = 2;
	/**
	 * Percentage set by computeScore; it is 0 whenever that method returns false.
	 */
	public int score = 0;


	public CardProgress(MainActivity act) {
		activity = act;
		cards = new ArrayList<TreeNode>();
	}

	// in: cards, relative
	public static void fillLevelShares(ArrayList<TreeNode> list, float[] dst, boolean relative) {
		// dst needs at least 4 slots, one for each lapses value 2..5. Every other tagged card adds
		// to the total s but to no bucket, so lapses 2, 2, 5, 0 with relative gives 0.5, 0, 0,
		// 0.25.
		for (int i=0; i<4; i++)
			dst[i]=0;
		int n=list.size();
		if (n!=0) {
			float s = 0f;
			for (int i=0; i<n; i++) {
				TreeNode node = list.get(i);
				if (node != null && node.tag != null) {
					CardState entry = (CardState) node.tag;
					s += 1f;
					switch (entry.lapses) {
						case 2:
							dst[0] += 1f;
							break;
						case 3:
							dst[1] += 1f;
							break;
						case 4:
							dst[2] += 1f;
							break;
						case 5:
							dst[3] += 1f;
					}
				}
			}

			// compute percentages
			if (relative && s>0.0f) {
				// Multiplies by the reciprocal so the loop needs no division per bucket.
				s=1.0f/s;
				for (int i=0; i<4; i++)
					dst[i] *= s;
			}
		}
	}

	// in: cards
	// out: levelCount [0=cards above level 1, 1=total]
	public static void countLearned(ArrayList<TreeNode> list, int[] levelCount) {
		for (int j=0; j<2; j++)
			levelCount[j]=0;
		// The total includes null slots, while levelCount[0] only counts tagged cards with lapses
		// above 1.
		int n = levelCount[1] = list.size();

		for (int i = 0; i < n; i++) {
			TreeNode node = list.get(i);
			if (node != null && node.tag != null && ((CardState) node.tag).lapses > 1)
				levelCount[0]++;
		}
	}
	// translate ordinary to level-filtered index
	public int toFilteredIndex(int src) {
		// An out-of-range src makes cards.get throw; the exception is swallowed and src comes back
		// unchanged. A card that is not in dueCards gives -1.
		try {
			if (dueCards != null)
				src = dueCards.indexOf(cards.get(src));
		} catch (Exception e) {
		}

		return src;
	}

	// find the next non-empty card index from base, or the card count if none
	// if acceptAny == false -> only due cards are accepted
	public int findNextIndex(int base, boolean acceptAny) {
		int res = -1;
		if (base<0) base=0;
		int count = cards.size();
		for (int i = base; i < count; i++) {
			TreeNode node = cards.get(i);
			if (node != null) {
				if (acceptAny) {
					res = i;
					break;
				}
				else {
					// A card is accepted only when its nextDate is due against the activity's
					// current date.
					if (node.tag != null && CardState.isDue(((CardState) node.tag).nextDate, activity.getCurrentDate())) {
						res = i;
						break;
					}
				}
			}
		}
		// With no match the result is count, so callers can test it against the list size.
		if (res<0)
			res = count;
		return res;
	}

	// read card progress from stream
	@Override
	public int parse(MainActivity act, InputStream stream) {
		// Resets every card first, so cards missing from the stream keep a fresh state.
		initCards();

		TreeParser parser = new TreeParser();
		parser.loadJson(stream, true);

		int count=parser.getRootChildCount();
		try {
			for (int idx=0; idx < count; idx++) {
				TreeNode card = parser.root.children.get(idx);

				TreeNode xNode = parser.findNode("x", card);
				// "x" holds the card name; names the activity does not know are skipped.
				int index = xNode!=null ? activity.indexOfCard(xNode.value) : -1;
				if (index>=0) {
					TreeNode cardNode = activity.getCard(index);

					if (cardNode!=null && cardNode.tag!=null) {
						CardState entry = (CardState)cardNode.tag;

						// Each field is optional and a missing key keeps the fresh default. A
						// malformed number throws out of parse after the finally block clears the
						// parser.
						TreeNode node = parser.findNode("f", card);
						if (node!=null)
							entry.setEaseFactor(Float.parseFloat(node.value));

						node = parser.findNode("i", card);
						if (node!=null)
							entry.setInterval(Float.parseFloat(node.value));

						node = parser.findNode("r", card);
						// "r" and "g" are parsed as floats and rounded, so "3.0" becomes 3.
						if (node!=null)
							entry.setRepetitions(Math.round(Float.parseFloat(node.value)));

						node = parser.findNode("g", card);
						if (node!=null)
							entry.lapses = Math.round(Float.parseFloat(node.value));

						node = parser.findNode("d", card);
						if (node!=null)
							entry.nextDate = node.value;

						node = parser.findNode("n", card);
						if (node!=null)
							entry.lastDate = node.value;
					}
				}
			}
		}
		finally {
			parser.clearAll();
		}
		// Counts every stream entry, including skipped ones.
		return count;
	}

	// collect the cards; with fullLevel the cards up to maxLevel also become due cards
	// returns the number of cards collected
	public int buildDueList(ArrayList<TreeNode> list, boolean fullLevel) {
		reset();

		int count=0;
		if (list!=null) {
			int len = list.size();
			for (int i=0; i<len; i++) {
				TreeNode node = list.get(i);
				if (node!=null && node.tag!=null) {
					if (fullLevel) {
						CardState entry = (CardState) node.tag;
						// For example, with lapses 1, 2, 3 and maxLevel 2, the first two cards are
						// reset into dueCards, while all three go into cards.
						if (entry.lapses <= maxLevel) {
							entry.reset();
							if (dueCards == null)
								dueCards= new ArrayList<TreeNode>();
							dueCards.add(node);
						}
						cards.add(node);
					}
					else
						cards.add(node);
				}
			}

			// Returns the size of cards, not of dueCards.
			count = cards.size();
		}
		return count;
	}

	// attach a fresh card state to every card
	public void initCards() {
		// Replaces any existing tag, so earlier progress on these nodes is lost.
		int count = activity.getCardCount();
		for (int i=0; i<count; i++) {
			TreeNode card = activity.getCard(i);
			if (card!=null)
				card.tag = new CardState();
		}
	}

	// restore last card order
	public void restoreOrder(ExtraTrainingElement entry, ArrayList<String> names) {
		reset();
		if (entry!=null && entry.itemList!=null && entry.selection!=null && names!=null) {
			names.clear();
			int length=entry.itemList.size();
			int total = entry.selection.size();
			// itemList must not be longer than selection.
			if (length!=0 && total!=0 && length<=total) {
				// Names fill the tail of the list: with total 5 and length 3, slots 0 and 1 stay
				// null and slots 2..4 get the cards.
				int base = total - length;
				for (int i=0; i<total; i++)
					cards.add(null);

				// The list is captured before shuffleItems is called.
				ArrayList<String> saved = entry.itemList;

				entry.shuffleItems();
				for (int i=0; i<length; i++) {
					String name = saved.get(i);
					names.add(name);
					TreeNode card = activity.findCard(name);

					cards.set(i+base, card);
				}
			}
		}
	}

	public void fillLevelShares(float[] dst, boolean relative, ArrayList<TreeNode>filteredList) {
		// A null filteredList falls back to the working list.
		fillLevelShares(filteredList==null ? cards : filteredList, dst, relative);
	}

	public void countLearned(int[] levelCount, ArrayList<TreeNode>filteredList) {
		countLearned(filteredList==null ? cards : filteredList, levelCount);
	}


	private void reset() {
		dueCards = null;
		cards.clear();
	}

	/**
	 * Sets the level, lets ReviewScheduler update the entry, then sets nextDate from the rounded
	 * interval and lastDate from formatDate(0). Returns false for an out-of-range index or an
	 * empty or untagged slot.
	 */
	public boolean setLevel(int index, int lapses) {
		boolean res=false;

		if (index>=0 && index<cards.size()) {
			TreeNode node = cards.get(index);
			if (node!=null && node.tag!=null) {
				CardState entry = (CardState) node.tag;
				entry.lapses = lapses;
				ReviewScheduler.applyReview(entry, lapses);
				entry.nextDate = CardState.formatDate(Math.round(entry.getInterval()));
				entry.lastDate = CardState.formatDate(0);
				res=true;
			}
		}
		return res;
	}

	public boolean isDue(TreeNode node) {
		boolean res=false;
		if (node!=null && node.tag!=null) {
			CardState entry = (CardState) node.tag;
			// A card is due if it was reviewed on the current date or its nextDate is due.
			res = CardState.isOnDate(entry.lastDate, activity.getCurrentDate()) ||
			      CardState.isDue(entry.nextDate, activity.getCurrentDate());
		}
		return res;
	}

	public boolean exportNames(ArrayList<String> names) {
		boolean success=false;
		if (names!=null) {
			names.clear();
			int count=cards.size();
			for (int i=0; i<count; i++) {
				TreeNode node = cards.get(i);
				if (node==null)
					names.add("null");
				else
					names.add(node.type);
			}
			success=true;
		}

		return success;
	}

	public int countDue() {
		int count=cards.size();
		int res=0;
		for (int i=0; i<count; i++) {
			TreeNode node = cards.get(i);
			if (node!=null && node.tag!=null && ((CardState)node.tag).lapses<=maxLevel)
				res++;
		}

		return res;
	}

	public void importNames(ArrayList<String> names) {
		reset();

		if (names!=null) {
			int count=names.size();
			for (int i=0; i<count; i++) {
				String name = names.get(i);
				TreeNode card=null;
				// Keeps positions aligned with exportNames by restoring "null" entries as empty
				// slots.
				if (name!=null && !name.equals("null")) {
					int index = activity.indexOfCard(name);
					// The indexOfCard result goes straight to getCard without a range check.
					card = activity.getCard(index);
					cards.add(card);
				}
				else
					cards.add(null);
			}
		}
	}

	public boolean moveToEnd(int index) {
		boolean res=false;
		int count=cards.size();
		if (index>=0 && index<count) {
			// move to end
			TreeNode node = cards.get(index);
			// Cards after index shift down by one, so their indices change.
			cards.remove(index);
			// The removed node is appended, so it becomes the last entry.
			cards.add(node);
			res=true;
		}

		return res;
	}

	public void clear() {
		reset();
	}

	public boolean removeAt(int index) {
		boolean res=false;
		int count = cards.size();
		if (index>=0 && index<count) {
			// The slot is nulled rather than removed, so other indices do not change.
			cards.set(index, null);
			res=true;
		}

		return res;
	}

	public int size() {
		// When a filter is active this reports dueCards, while getCard still indexes into cards.
		return dueCards!=null ? dueCards.size() : cards.size();
	}

	public TreeNode getCard(int index) {
		TreeNode res=null;
		int count = cards.size();
		if (index>=0 && index<count)
			res = cards.get(index);

		return res;
	}

	public void clearFilter() {
		// Only drops the filter; cards is kept.
		dueCards=null;
	}

	public int countMatching() {
		int res=0;
		if (cards!=null) {
			int count = cards.size();
			for (int i=0; i<count; i++) {
				TreeNode node = cards.get(i);
				if (node == null)
					continue;
				if (node.tag!=null) {
					CardState entry = (CardState) node.tag;
					// Unlike isDue(TreeNode), lastDate is ignored here.
					if (CardState.isDue(entry.nextDate, activity.getCurrentDate()))
						res++;
				}
			}
		}
		return res;
	}
	// returns if all cards were tested
	public boolean computeScore() {
		score=0;
		int count=activity.getCardCount();
		if (count!=0) {
			int learned=0;
			for (int i=0; i<count; i++) {
				TreeNode node = activity.getCard(i);
				if (node != null && node.tag!=null) {
					CardState entry = (CardState) node.tag;
					// Any untagged card or lapses of 0 stops the method, and score stays 0.
					if (entry.lapses==0)
						return false;  // at least one missing
					if (entry.lapses==5)
						learned++;
				}
				else
					return false; // unable to compute
			}
			// Integer percentage of cards at lapses 5: 3 of 8 gives 300/8 = 37.
			score = learned*100/count;
			return true;
		}
		return false; // no cards -> unable to compute
	}

	// export for last session saving -> returns null, if empty
	public String toJson() {
		int length=0;
		String json=null;
		try {
			StringWriter out = new StringWriter();
			JsonWriter writer = new JsonWriter(out);
			try {
				writer.beginArray();

				int count = activity.getCardCount();
				for (int i=0; i<count; i++) {
					TreeNode node = activity.getCard(i);
					if (node != null && node.tag!=null) {
						CardState entry = (CardState) node.tag;
						// Untested cards are skipped; length counts the written entries.
						if (entry.lapses==0) continue;
						length++;

						writer.beginObject();

						writer.name("x").value(node.type);
						writer.name("f").value(entry.getEaseFactor());
						writer.name("i").value(entry.getInterval());
						writer.name("r").value(entry.getRepetitions());
						writer.name("g").value(entry.lapses);
						writer.name("d").value(entry.nextDate);
						writer.name("n").value(entry.lastDate);

						writer.endObject();
					}
				}
				writer.endArray();
				out.flush();
				json = out.getBuffer().toString();
			}
			finally {
				writer.close();
			}

		} catch (Exception e) {
			json = null;
		}

		// Returns null when no card was written, even though the array itself was built.
		if (length==0) json=null;
		return json;
	}
}
