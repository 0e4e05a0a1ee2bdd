package unnamed;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks an element tree depth first, each element before its children, and hands every element to
 * the visitor. An exception from the visitor ends the walk.
 */
class ElementWalker {

    interface Visitor {
        void visit(Element element) throws CodedException;
    }

    private final Visitor visitor;

    ElementWalker(Visitor visitor) {
        this.visitor = visitor;
    }

    void walk(Element element) throws CodedException {
        visitor.visit(element);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                walk((Element) child);
            }
        }
    }
}
