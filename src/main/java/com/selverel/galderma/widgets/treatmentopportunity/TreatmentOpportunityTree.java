/*
 * Models a fixed questionnaire that leads from a face area through up to two yes/no style
 * questions to a product. Each enum constant carries display text plus the names of the constants
 * chosen by answer A and answer B. Product constants have all fields null and act as leaves. The
 * constructor builds a generic tree from ROOT by resolving those names with valueOf, attaching
 * each level to nodes returned by the previous one. Lookups walk that tree depth-first.
 */
package com.selverel.galderma.widgets.treatmentopportunity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TreatmentOpportunityTree {

    /**
     * Set once by the constructor and never replaced; every search starts here.
     */
    TreeNode<DecisionTree> mDecisionTreeRoot;

    public enum DecisionTree {
        /**
         * Product leaves: no question, answers or targets, so nothing may resolve their goesTo
         * fields.
         */
        SILK(null, null, null, null, null),
        RESTYLANE(null, null, null, null, null),
        DYSPORT(null, null, null, null, null),
        SCULPTRA(null, null, null, null, null),
        PERLANE(null, null, null, null, null),

        /**
         * Targets are stored as names and resolved later with valueOf. Each constant named here is
         * declared above it, because an enum constant argument cannot refer to a constant declared
         * later (illegal forward reference).
         */
        Q33("I prefer...", "immediate improvement", "gradual, natural\nimprovement", PERLANE.name(), SCULPTRA.name()),
        Q32("I prefer...", "immediate improvement", "gradual, natural\nimprovement", RESTYLANE.name(), SCULPTRA.name()),

        Q31("My wrinkles or lines are...", "not too deep", "fairly severe", Q32.name(), Q33.name()),
        Q42("My wrinkles or lines are...", "not too deep", "fairly severe", RESTYLANE.name(), PERLANE.name()),
        Q41("I want to improve...", "fine lines and wrinkles", "deeper lines and wrinkles", SILK.name(), Q42.name()),

        /**
         * Area entries use question as their display label and set only goesToA, which points at
         * the first question or, for LIPS and FROWN, straight at a product.
         */
        LIPS("Lips", null, null, SILK.name(), null),
        SMILE("Smile Lines", null, null, Q31.name(), null),
        NOSEMOUTH("Area Between Nose & Mouth", null, null, Q41.name(), null),
        FROWN("Frown Lines", null, null, DYSPORT.name(), null),

        ROOT(null, null, null, null, null);

        public String question, ansA, ansB;
        public String goesToA, goesToB;

        DecisionTree(String question, String ansA, String ansB, String goesToA, String goesToB) {
            this.question = question;
            this.ansA = ansA;
            this.ansB = ansB;
            this.goesToA = goesToA;
            this.goesToB = goesToB;
        }

    }

    public TreatmentOpportunityTree() {
        initDecisionTree();
    }

    /**
     * Builds top-down, so every parent node exists before its children are added. valueOf throws
     * IllegalArgumentException if a goesTo name matches no constant.
     */
    private void initDecisionTree() {
        mDecisionTreeRoot = new TreeNode<>(DecisionTree.ROOT);

        TreeNode<DecisionTree> lips = mDecisionTreeRoot.addChild(DecisionTree.LIPS);
        TreeNode<DecisionTree> smile = mDecisionTreeRoot.addChild(DecisionTree.SMILE);
        TreeNode<DecisionTree> noseMouth = mDecisionTreeRoot.addChild(DecisionTree.NOSEMOUTH);
        TreeNode<DecisionTree> frown = mDecisionTreeRoot.addChild(DecisionTree.FROWN);

        // Example path: SMILE goes to Q31, where A leads to Q32 (RESTYLANE or SCULPTRA) and B
        // leads to Q33 (PERLANE or SCULPTRA), so SCULPTRA appears twice in the tree.
        lips.addChild(DecisionTree.valueOf(DecisionTree.LIPS.goesToA));

        TreeNode<DecisionTree> q31 = smile.addChild(DecisionTree.valueOf(DecisionTree.SMILE.goesToA));

        TreeNode<DecisionTree> q41 = noseMouth.addChild(DecisionTree.valueOf(DecisionTree.NOSEMOUTH.goesToA));

        frown.addChild(DecisionTree.valueOf(DecisionTree.FROWN.goesToA));

        TreeNode<DecisionTree> q32 = q31.addChild(DecisionTree.valueOf(DecisionTree.Q31.goesToA));
        TreeNode<DecisionTree> q33 = q31.addChild(DecisionTree.valueOf(DecisionTree.Q31.goesToB));

        q41.addChild(DecisionTree.valueOf(DecisionTree.Q41.goesToA));
        TreeNode<DecisionTree> q42 = q41.addChild(DecisionTree.valueOf(DecisionTree.Q41.goesToB));

        q32.addChild(DecisionTree.valueOf(DecisionTree.Q32.goesToA));
        q32.addChild(DecisionTree.valueOf(DecisionTree.Q32.goesToB));

        q42.addChild(DecisionTree.valueOf(DecisionTree.Q42.goesToA));
        q42.addChild(DecisionTree.valueOf(DecisionTree.Q42.goesToB));

        q33.addChild(DecisionTree.valueOf(DecisionTree.Q33.goesToA));
        q33.addChild(DecisionTree.valueOf(DecisionTree.Q33.goesToB));

    }

    /**
     * Returns the first node in pre-order that holds d, or null if there is none. SILK is added
     * under lips and again under Q41, so it resolves to the one under lips.
     */
    public TreeNode<DecisionTree> getTreeNode(DecisionTree d) {
        return mDecisionTreeRoot.findValue(d);
    }

    /**
     * Non-static inner class, so each node also holds a reference to its enclosing tree.
     */
    public class TreeNode<T> implements Iterable<TreeNode<T>> {

        T data;
        TreeNode<T> parent;
        List<TreeNode<T>> children;

        public TreeNode(T data) {
            this.data = data;
            this.children = new LinkedList<>();
        }

        /**
         * Children keep insertion order, which is the order findValue searches them.
         */
        public TreeNode<T> addChild(T child) {
            TreeNode<T> childNode = new TreeNode<T>(child);
            childNode.parent = this;
            this.children.add(childNode);
            return childNode;
        }

        /**
         * Pre-order depth-first search comparing by reference, which is exact for enum constants.
         * For example, findValue(SCULPTRA) from the root visits ROOT, LIPS, SILK, SMILE, Q31, Q32,
         * RESTYLANE, then returns the SCULPTRA under Q32.
         */
        public TreeNode<T> findValue(T value) {

            if (data == value) {
                return this;
            } else {
                for (Iterator<TreeNode<T>> iterator = children.listIterator(); iterator.hasNext(); ) {
                    TreeNode<T> next = iterator.next();
                    TreeNode<T> found = next.findValue(value);
                    if (found != null) return found;
                }
            }
            return null;

        }

        @Override
        public Iterator<TreeNode<T>> iterator() {
            return null;
        }
    }
}
