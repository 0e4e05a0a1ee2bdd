/*
 * Turns a search query into a tree of nodes and finds where its words occur in a text, giving back
 * merged character ranges. parseQueryTree walks BreakIterator segments: each word becomes a
 * QueryNodeWord, a run where StringUtils.isCjkChar holds becomes a QueryNodeList of one-character
 * leaves, and words between two quote characters go into their own QueryNodeList. The match
 * methods tokenize the lowercased text into QueryWords with offsets, let each top-level node add
 * ranges through findMatches, give null once a node finds nothing, and merge the rest. The
 * BreakIterator and Matcher are reused per instance, so one instance serves one caller at a time.
 */
package com.opera.android.utilities;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryParser {

    private static final Pattern wordPattern = Pattern.compile("\\w+");

    /**
     * A text word with the offset of its first character in the lowercased string that tokenize
     * scanned.
     */
    class QueryWord {

        private final String text;
        private final int offset;

        public QueryWord(String text, int offset) {
            this.text = text;
            this.offset = offset;
        }

        public String getText() {
            return text;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * EXACT needs equality, PARTIAL takes the query word as a prefix, and PARTIAL_IF_LONG_ENOUGH
     * takes a prefix only if isLongEnough holds for the query word.
     */
    enum MatchMode {
        EXACT,
        PARTIAL_IF_LONG_ENOUGH,
        PARTIAL
    }

    /**
     * The string must not be empty, since codePointAt(0) then throws. The minimum is 2 when the
     * first code point falls in either range below, else 3, compared with the UTF-16 length: "ab"
     * fails, "abc" passes.
     */
    public static boolean isLongEnough(String s) {
        int minimumQueryWordLength;
        final int firstCharacter = s.codePointAt(0);
        if ((firstCharacter >= 0xAC00 && firstCharacter <= 0xD7A3) || (firstCharacter >= 0x4E00 && firstCharacter <= 0x9FCC))  {
            minimumQueryWordLength = 2;
        } else {
            minimumQueryWordLength = 3;
        }
        return s.length() >= minimumQueryWordLength;
    }

    public interface QueryNode {

        /**
         * Adds all findable words from query tree to words
         */
        void collectWords(List<String> words);

        /**
         * Returns true for children that is a QueryNodeWord
         */
        boolean isLeaf();

        /**
         * Returns true for QueryNodeWord that matches string according to MatchMode.
         * Supposed to always return false for QueryNodeList.
         */
        boolean matches(String text, MatchMode mode);

        /**
         * Returns true for QueryNodeList tree that matches sequence of words occurring in the list.
         * For QueryNodeWord matches will be called for each word in the list, in any order.
         * Matches found will be collected into ranges.
         */
        boolean findMatches(List<QueryWord> words, List<Range> ranges, MatchMode mode);

        /**
         * Returns list of all findable words from query tree
         */
        List<String> getWords();
    }

    public class QueryNodeWord implements QueryNode {

        private final String word;

        public QueryNodeWord(String word) {
            this.word = word;
        }

        public String getWord() {
            return word;
        }

        @Override
        public List<String> getWords() {
            final List<String> words = new ArrayList<String>(1);
            collectWords(words);
            return words;
        }

        @Override
        public void collectWords(List<String> words) {
            words.add(word);
        }

        @Override
        public boolean isLeaf() {
            return true;
        }

        @Override
        public boolean matches(String text, MatchMode mode) {
            // With PARTIAL_IF_LONG_ENOUGH the word "ca" is too short and matches only "ca", while
            // "cat" matches "catalog" as a prefix; the length test below keeps substring within a
            // shorter text word.
            if ( (mode == MatchMode.EXACT) || (mode == MatchMode.PARTIAL_IF_LONG_ENOUGH && !isLongEnough(word))) {
                return text.equals(word);
            } else {
                return text.length() >= word.length() && word.equals(text.substring(0, word.length()));
            }
        }

        /**
         * Every text word is tried, so one query word may add several ranges. A range spans only
         * the query word's length: "cat" against "catalog" at offset 10 adds [10, 13).
         */
        @Override
        public boolean findMatches(List<QueryWord> words, List<Range> ranges, MatchMode mode) {
            boolean matchesFound = false;

            for (QueryWord qword : words) {
                if (matches(qword.getText(), mode)) {
                    int start = qword.getOffset();
                    int end = start + word.length();
                    ranges.add(new Range(start, end));
                    matchesFound = true;
                }
            }

            return matchesFound;
        }
    }

    /**
     * Children must match consecutive text words; used for a StringUtils.isCjkChar run, a quoted
     * stretch and the tree root.
     */
    public class QueryNodeList implements QueryNode {

        private final List<QueryNode> children = new ArrayList<QueryNode>();

        public List<QueryNode> getChildren() {
            return children;
        }

        public void addChild(QueryNode node) {
            children.add(node);
        }

        /**
         * Depth-first, so a list holding only empty lists is dropped too; leaves stay. The cast
         * holds for trees from parseQueryTree, whose non-leaves are all QueryNodeLists.
         */
        public void removeEmptyChildren() {
            Iterator<QueryNode> iter = children.iterator();
            while (iter.hasNext()) {
                QueryNode child = iter.next();
                if (child.isLeaf())
                    continue;
                QueryNodeList listChild = (QueryNodeList)child;
                listChild.removeEmptyChildren();
                if (listChild.getChildren().isEmpty()) {
                    iter.remove();
                }
            }
        }

        @Override
        public List<String> getWords() {
            final List<String> words = new ArrayList<String>(children.size());
            collectWords(words);
            return words;
        }

        @Override
        public void collectWords(List<String> words) {
            for (QueryNode node : children) {
                node.collectWords(words);
            }
        }

        @Override
        public boolean isLeaf() {
            return false;
        }

        @Override
        public boolean matches(String text, MatchMode mode) {
            return false;
        }

        /**
         * Slides a window of children.size() words over the text and records only the first window
         * where each child matches, always in EXACT mode, and matches is true only for leaves.
         * Example: children [a, b] over words [x, a, b] gives end = 2; start 0 fails on x, start 1
         * adds one range from a's offset to the end of b.
         */
        @Override
        public boolean findMatches(List<QueryWord> words, List<Range> ranges, MatchMode mode) {
            if (words.size() < children.size()) {
                return false;
            }
            for (int start = 0, end = words.size() - children.size() + 1; start < end; ++start) {
                boolean allMatchesFound = true;

                for (int i = 0, n = children.size(); i < n; ++i) {
                    if (!children.get(i).matches(words.get(start + i).getText(), MatchMode.EXACT)) {
                        allMatchesFound = false;
                        break;
                    }
                }

                if (allMatchesFound) {
                    QueryWord first = words.get(start);
                    QueryWord last = words.get(start + children.size() - 1);
                    int startOffset = first.getOffset();
                    int endOffset = last.getOffset() + last.getText().length();
                    ranges.add(new Range(startOffset, endOffset));
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A lone space is rejected without the regex. The Matcher is made on first use and reset for
     * each later string.
     */
    private boolean matchesWord(String s) {
        if (s.equals(" "))
            return false;
        if (wordMatcher == null)
            wordMatcher = wordPattern.matcher(s);
        else
            wordMatcher.reset(s);
        return wordMatcher.matches();
    }

    /**
     * Shared by parseQueryTree and tokenize; setting new text restarts it, so one walk must end
     * before another starts.
     */
    private final BreakIterator wordBreakIterator = BreakIterator.getWordInstance();
    private Matcher wordMatcher;

    private BreakIterator getWordIterator(String query) {
        wordBreakIterator.setText(query);
        return wordBreakIterator;
    }

    private QueryNodeList parseQueryTree(String query) {
        final QueryNodeList rootNode = new QueryNodeList();

        final BreakIterator iterator = getWordIterator(query);
        final Stack<QueryNodeList> parentStack = new Stack<QueryNodeList>();
        parentStack.push(rootNode);

        // 1 while a list for a StringUtils.isCjkChar run is on the stack; the next segment of
        // another kind pops it.
        int cjkGroupStarted = 0;
        // Toggles on each quote character: the first opens a list for the quoted words, the next
        // closes it. An unclosed quote stays open to the end, its list already attached to its
        // parent.
        int socialOpener = 0;
        int start = iterator.first();
        int end = iterator.next();
        while (end != BreakIterator.DONE) {
             String segment = query.substring(start, end);

            if (matchesWord(segment)) {
                if (StringUtils.isCjkChar(query.charAt(start))) {

                    if (cjkGroupStarted == 0) {
                        QueryNodeList cjkListNode = new QueryNodeList();
                        parentStack.peek().addChild(cjkListNode);
                        parentStack.push(cjkListNode);
                        cjkGroupStarted = 1;
                    }

                    for (int i = 0; i < segment.length(); ++i) {
                        QueryNodeWord wordNode = new QueryNodeWord(String.valueOf(segment.charAt(i)));
                        parentStack.peek().addChild(wordNode);
                    }
                } else {
                    if (cjkGroupStarted != 0) {
                        parentStack.pop();
                        cjkGroupStarted = 0;
                    }

                    QueryNodeWord wordNode = new QueryNodeWord(segment);
                    parentStack.peek().addChild(wordNode);
                }
            } else {
                // Non-word segments, spaces included, end the character group. This pop comes
                // before the quote test so that a closing quote pops the quote list, not the
                // group.
                if (cjkGroupStarted != 0) {
                    parentStack.pop();
                    cjkGroupStarted = 0;
                }

                if (StringUtils.isQuoteChar(query.charAt(start))) {
                    if (socialOpener == 0) {
                        socialOpener = 1;
                        QueryNodeList socialListNode = new QueryNodeList();
                        parentStack.peek().addChild(socialListNode);
                        parentStack.push(socialListNode);
                    } else {
                        socialOpener = 0;
                        parentStack.pop();
                    }
                }

                if (segment.length() > 1) {     // single non-word characters are skipped
                    QueryNodeWord wordNode = new QueryNodeWord(segment);
                    parentStack.peek().addChild(wordNode);
                }
            }
            start = end;
            end = iterator.next();
        }

        // Prunes lists that received nothing, such as an empty quote list.
        rootNode.removeEmptyChildren();
        return rootNode;
    }

    /* Merge range starting at position i with succeeding ranges in the list */
    private void mergeOverlapsFrom(int i, List<Range> ranges) {
        // Ranges are sorted by start, so absorbing stops at the first one that does not overlap.
        // Each absorbed range widens mergedRange in place and is removed, and i-- revisits the
        // slot it leaves. If overlaps holds for [3, 8) against [0, 5) but not for [10, 12), the
        // list [0, 5), [3, 8), [10, 12) becomes [0, 8), [10, 12).
        Range mergedRange = ranges.get(i);
        for (++i; i < ranges.size(); ++i) {
            Range otherRange = ranges.get(i);
            if (otherRange.overlaps(mergedRange)) {
                mergedRange.setEnd(Math.max(mergedRange.getEnd(), otherRange.getEnd()));
                ranges.remove(i--);
            } else {
                break;
            }
        }
    }

    /* Merge list of ranges, if some of adjacent ranges overlap or touch in non-empty subrange */
    private void mergeOverlaps(List<Range> ranges) {
        Collections.sort(ranges, new Range.StartComparator());
        for (int i = 0; i < ranges.size(); ++i) {
            mergeOverlapsFrom(i, ranges);
        }
    }

    /**
     * Same segmentation as parseQueryTree, but non-word segments are dropped and each
     * StringUtils.isCjkChar character becomes its own QueryWord at start + i, lining up with the
     * one-character query leaves.
     */
    private List<QueryWord> tokenize(String s) {

        final List<QueryWord> tokens = new ArrayList<QueryWord>();
        final BreakIterator iterator = getWordIterator(s);

        int start = iterator.first();
        int end = iterator.next();
        while (end != BreakIterator.DONE) {
            String segment = s.substring(start, end);
            if (matchesWord(segment)) {
                if (StringUtils.isCjkChar(s.charAt(start))) {
                    for (int i = 0; i < segment.length(); ++i)
                        tokens.add(new QueryWord(String.valueOf(segment.charAt(i)), start + i));
                }
                else {
                    tokens.add(new QueryWord(segment, start));
                }
            }
            start = end;
            end = iterator.next();
        }
        return tokens;
    }

    /**
     * Both query and text are lowercased with Locale.US, so case is ignored the same way under any
     * device locale.
     */
    public List<String> getQueryWords(String query) {
        return parseQueryTree(query.toLowerCase(Locale.US)).getWords();
    }

    public List<QueryNode> getQueryNodes(String query) {
        return parseQueryTree(query.toLowerCase(Locale.US)).getChildren();
    }

    /* Find all exact and partial matches, jam them to intervals and merge */
    public List<Range> findMatchRanges(String text, List<QueryNode> queryNodes) {
        // Null when there are no nodes, no text words, or a node with no match, so every node must
        // match somewhere. All nodes' ranges are merged once at the end.
        if (queryNodes.isEmpty())
            return null;
        final List<QueryWord> queryWords = tokenize(text.toLowerCase(Locale.US));
        if (queryWords.isEmpty())
            return null;
        final List<Range> matchRanges = new ArrayList<Range>();

        for (QueryNode node : queryNodes) {
            if (!node.findMatches(queryWords, matchRanges, MatchMode.PARTIAL_IF_LONG_ENOUGH))
                return null;
        }
        mergeOverlaps(matchRanges);
        return matchRanges;
    }

    /* Find only exact matches for all queryNodes except the last one which is matched partially */
    public List<Range> findStrictMatchRanges(String text, List<QueryNode> queryNodes) {
        // Null in the same cases as findMatchRanges. The last node takes any prefix with no length
        // minimum, so nodes "new" and "yo" match "new york"; a list node still matches its
        // children exactly.
        if (queryNodes.isEmpty())
            return null;
        final List<QueryWord> queryWords = tokenize(text.toLowerCase(Locale.US));
        if (queryWords.isEmpty())
            return null;
        final List<Range> matchRanges = new ArrayList<Range>();

        for (int i = 0; i < queryNodes.size(); ++i) {
            QueryNode node = queryNodes.get(i);
            if (i == queryNodes.size() - 1) {
                if (!node.findMatches(queryWords, matchRanges, MatchMode.PARTIAL))
                    return null;
            } else if (!node.findMatches(queryWords, matchRanges, MatchMode.EXACT))
                return null;
        }
        mergeOverlaps(matchRanges);
        return matchRanges;
    }
}
