/*
 * Composite pool that serves from the first member, in the order added, that holds ads.
 */
package unnamed;

import java.util.List;

public class PriorityPool extends CompositeSourcePool<PriorityPool.PriorityPoolMember> {

    public static class PriorityPoolBuilder extends CompositeSourcePoolBuilder<PriorityPoolMember, PriorityPool> {
        public PriorityPoolBuilder(String name) {
            super(name);
        }

        /**
         * Members are tried in the order they are added, so the first source added has the highest
         * priority.
         */
        public PriorityPoolBuilder addSource(AdPoolSource source) {
            this.members.add(new PriorityPoolMember(source));
            return this;
        }

        public PriorityPool build() {
            return new PriorityPool(this.name, this.members);
        }
    }

    public static class PriorityPoolMember extends CompositeSourceMember {
        protected PriorityPoolMember(AdPoolSource source) {
            super(source);
        }
    }

    protected PriorityPool(String name, List<PriorityPoolMember> members) {
        super(name, members);
    }

    @Override
    protected CompositeSourceMember pickMember(List<PriorityPoolMember> members) {
        // Each member is refreshed just before its count is checked, and the loop stops at the
        // first stocked one, so later members are not refreshed. Example: [A empty, B with 2, C
        // with 3] refreshes A and B and returns B.
        for (PriorityPoolMember member : members) {
            member.refresh();
            if (member.getCount() > 0) {
                return member;
            }
        }
        return null;
    }
}
