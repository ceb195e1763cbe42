/*
 * Maintains a directed graph whose nodes sit in a vector indexed by their id and whose edges live
 * in the rings of their end nodes, so each edge is reached once through its source's out ring.
 * Subclasses add nodes and edges through the Base methods; edges can be filtered by format mask,
 * moved between nodes or merged away. Traversals mark nodes with a fresh color instead of clearing
 * flags.
 */
package bco.util.graph;

import bco.BCOConstants;
import bco.BCOException;
import bco.util.ActionBase;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * 
 * Implements a digraph in which <br>
 * nodes and edges can be added or deleted easily,<br>
 * graphs can be joined,<br>
 * graphs and nodes can be traversed<br>
 * 
 **/
public abstract class Graph implements BCOConstants {

	/** All the nodes in the graph **/
	private Vector nodes;
	/** Next free color available **/
	private int freeColor;

	protected final void newNodeBase(Node node) {
		node.id = nodes.size();
		nodes.add(node);
	}

	public final void deleteNode(Node node) {
		// Deletion moves the last node into the freed slot and shrinks the vector, so that node's
		// id changes; deleting id 1 of four nodes gives the former id 3 the id 1.
		int id = node.id;
		Node last = (Node) nodes.lastElement();
		last.id = id;
		nodes.set(id, last);
		nodes.remove(nodes.size() - 1);
		// Each remove unlinks the edge from both rings, the other end's too, and makes it point to
		// itself, so the loop ends when the ring is empty.
		while (node.inNext != node) {
			node.inNext.remove();
		}
		while (node.outNext != node) {
			node.outNext.remove();
		}
	}

	/**
	 * Puts the edge first in from's out ring and to's in ring; the edge must be unlinked, or its
	 * whole ring would be spliced in with it.
	 */
	protected final void connectBase(Node from, Node to, Edge edge) {
		from.spliceOut(edge);
		to.spliceIn(edge);
		edge.from = from;
		edge.to = to;
	}

	/**
	 * If an edge from->to sharing a format bit exists, it is returned and the passed edge stays
	 * unlinked.
	 */
	protected final Edge connect1Base(Node from, Node to, Edge edge) {
		Edge oldEdge = findEdgeBase(from, to, edge.format);
		if (oldEdge != null) {
			return oldEdge;
		}
		connectBase(from, to, edge);
		return edge;
	}

	public final void disconnect(Edge edge) {
		edge.remove();
	}

	public final void disconnect(Node from, Node to, int format) {
		DuplexLink current = from.outNext;
		while (current != from) {
			Edge edge = (Edge) current;
			// Advances before disconnecting because a removed edge links to itself and the walk
			// would never get back to from.
			current = current.outNext;
			if (edge.to == to && edge.hasFormat(format)) {
				disconnect(edge);
			}
		}
	}

	public final void disconnect(Node from, Node to) {
		disconnect(from, to, Edge.ANY_FORMAT);
	}

	public final void reconnectFrom(Edge edge, Node node) {
		edge.removeOut();
		node.spliceOut(edge);
		edge.from = node;
	}

	public final void reconnectTo(Edge edge, Node node) {
		edge.removeIn();
		node.spliceIn(edge);
		edge.to = node;
	}

	/**
	 * Here from and to are both nodes: matching in-edges of from get to as their new target.
	 */
	public final void reconnectInEdges(Node from, Node to, int format) {
		DuplexLink current = from.inNext;
		while (current != from) {
			Edge edge = (Edge) current;
			current = current.inNext;
			if (edge.hasFormat(format)) {
				reconnectTo(edge, to);
			}
		}
	}

	public final void reconnectInEdges(Node from, Node to) {
		reconnectInEdges(from, to, Edge.ANY_FORMAT);
	}

	public final void reconnectOutEdges(Node from, Node to, int format) {
		DuplexLink current = from.outNext;
		while (current != from) {
			Edge edge = (Edge) current;
			current = current.outNext;
			if (edge.hasFormat(format)) {
				reconnectFrom(edge, to);
			}
		}
	}

	public final void reconnectOutEdges(Node from, Node to) {
		reconnectOutEdges(from, to, Edge.ANY_FORMAT);
	}

	public final void reconnectEdges(Node from, Node to, int format) {
		reconnectInEdges(from, to, format);
		reconnectOutEdges(from, to, format);
	}

	public final void reconnectEdges(Node from, Node to) {
		reconnectEdges(from, to, Edge.ANY_FORMAT);
	}

	/**
	 * Merges source into aim: edges between the two are not moved and are dropped with source, so
	 * no self-loop is made; X->S, S->A, S->Y become X->A and A->Y.
	 */
	protected final Node joinBase(Node aim, Node source) {
		DuplexLink current = source.inNext;
		while (current != source) {
			Edge edge = (Edge) current;
			current = current.inNext;
			if (edge.from != aim)
				reconnectTo(edge, aim);
		}
		current = source.outNext;
		while (current != source) {
			Edge edge = (Edge) current;
			current = current.outNext;
			if (edge.to != aim)
				reconnectFrom(edge, aim);
		}
		deleteNode(source);
		return aim;
	}

	/**
	 * Folds the elements from the last down to the second into the first and returns it; a
	 * one-element group returns its node unchanged.
	 */
	protected final Node joinBase(Vector group) {
		Node node = (Node) group.get(0);
		int size = group.size();
		for (int i = size - 1; i > 0; i--) {
			node = joinBase(node, (Node) group.get(i));
		}
		return node;
	}

	protected final Node getPrevNodeBase(Node node, int format) {
		Edge edge = node.getInEdgeBase(format);
		return edge != null ? edge.from : null;
	}

	protected final Node getPrevNodeBase(Node node) {
		return getPrevNodeBase(node, Edge.ANY_FORMAT);
	}

	protected final Node getNextNodeBase(Node node, int format) {
		Edge edge = node.getOutEdgeBase(format);
		return edge != null ? edge.to : null;
	}

	protected final Node getNextNodeBase(Node node) {
		return getNextNodeBase(node, Edge.ANY_FORMAT);
	}

	protected final Edge findEdgeBase(Node from, Node to, int format) {
		DuplexLink current = from.outNext;
		while (current != from) {
			Edge edge = (Edge) current;
			current = current.outNext;
			if (edge.to == to && edge.hasFormat(format))
				return edge;
		}
		return null;
	}

	protected final Edge findEdgeBase(Node from, Node to) {
		return findEdgeBase(from, to, Edge.ANY_FORMAT);
	}

	/**
	 * Colors start at 1 and are never reused, so old marks need no clearing; on a new graph
	 * hasLoop takes 1 and 2 and the next call gets 3. The exception fires once the counter has
	 * wrapped around to 0, after 2^32-1 colors.
	 */
	public final int getFreeColor() {
		if (freeColor == 0)
			throw new RuntimeException("Not enough free colors (" + this + ")");
		return freeColor++;
	}

	public final void forEachNode(ActionBase action) {
		for (int i = 0, size = nodes.size(); i < size; i++) {
			action.perform(nodes.get(i));
		}
	}

	public final void forEachEdge(ActionBase action, int format) {
		for (int i = 0, size = nodes.size(); i < size; i++) {
			Node current = (Node) nodes.get(i);
			DuplexLink curLink = current.outNext;
			while (curLink != current) {
				Edge edge = (Edge) curLink;
				curLink = curLink.outNext;
				if (edge.hasFormat(format))
					action.perform(edge);
			}
		}
	}

	public final void forEachEdge(ActionBase action) {
		forEachEdge(action, Edge.ANY_FORMAT);
	}

	public final Vector getAllNodes() {
		int size = nodes.size();
		Vector result = new Vector(size);
		for (int i = 0; i < size; i++)
			result.add(nodes.get(i));
		return result;
	}

	/**
	 * Visits predecessors through in-edges before adding the node, so each node comes after every
	 * node that reaches it; A->B->C, started at C, yields A, B, C.
	 */
	private static final void getAllNodesInOrder(int format, Vector result, Node node, int color) {
		if (node.color == color)
			return;
		node.color = color;
		DuplexLink current = node.inNext;
		while (current != node) {
			Edge edge = (Edge) current;
			current = current.inNext;
			if (edge.hasFormat(format)) {
				getAllNodesInOrder(format, result, edge.from, color);
			}
		}
		result.add(node);
	}

	public final Vector getAllNodesInOrder(int format) {
		// The loop check comes first, since a cycle has no order in which every predecessor comes
		// first.
		if (hasLoop(format))
			throw new BCOException("Unexpected loop in the graph.");
		int color = getFreeColor();
		int size = nodes.size();
		Vector result = new Vector(size);
		for (int i = 0; i < size; i++) {
			Node node = (Node) nodes.get(i);
			// Starts only at nodes with no out-edge of this format; nodes not reached backward from
			// them are left out.
			if (node.getOutEdgeBase(format) == null)
				getAllNodesInOrder(format, result, node, color);
		}
		return result;
	}

	public final Vector getAllNodesInOrder() {
		return getAllNodesInOrder(Edge.ANY_FORMAT);
	}

	public final Vector getAllEdges(int format) {
		Vector result = new Vector();
		for (int i = 0, size = nodes.size(); i < size; i++) {
			Node current = (Node) nodes.get(i);
			DuplexLink curLink = current.outNext;
			while (curLink != current) {
				Edge edge = (Edge) curLink;
				curLink = curLink.outNext;
				if (edge.hasFormat(format))
					result.add(edge);
			}
		}
		return result;
	}

	public final Vector getAllEdges() {
		return getAllEdges(Edge.ANY_FORMAT);
	}

	/**
	 * Copies the nodes of group, which belong to graph, into this graph together with the edges
	 * that run between them and match format.
	 */
	public final void addSubgraph(Graph graph, Vector group, int format) {
		Node[] newNodes = new Node[graph.nodes.size()];
		// Marks the group's nodes in the source graph with a fresh color so an edge target's
		// membership is tested by one compare.
		int parent_color = graph.getFreeColor();
		int size = group.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node) group.get(i);
			node.color = parent_color;
			// Clones start with no edges and color 0; newNodes maps each old id to its clone.
			Node newNode = (Node) node.clone();
			newNodeBase(newNode);
			newNodes[node.id] = newNode;
		}
		// A second pass is needed because every target clone must exist before edges are
		// connected.
		for (int i = 0; i < size; i++) {
			Node node = (Node) group.get(i);
			Node newNode = newNodes[node.id];
			DuplexLink current = node.outNext;
			while (current != node) {
				Edge edge = (Edge) current;
				current = current.outNext;
				if (edge.to.color == parent_color && edge.hasFormat(format))
					connectBase(newNode, newNodes[edge.to.id], (Edge) edge.clone());
			}
		}
	}

	public final void addSubgraph(Graph graph, Vector group) {
		addSubgraph(graph, group, Edge.ANY_FORMAT);
	}

	/**
	 * Depth-first search with three states: color means on the current path, done means fully
	 * explored, anything else unvisited; meeting a node on the path means a cycle, as with A->B->A
	 * or a self-loop.
	 */
	private static final boolean hasLoop(int format, Node node, int color, int done) {
		if (node.color == done)
			return false;
		if (node.color == color)
			return true;
		node.color = color;
		DuplexLink current = node.outNext;
		while (current != node) {
			Edge edge = (Edge) current;
			current = current.outNext;
			if (edge.hasFormat(format) && hasLoop(format, edge.to, color, done))
				return true;
		}
		node.color = done;
		return false;
	}

	public final boolean hasLoop(int format) {
		int color = getFreeColor();
		int done = getFreeColor();
		int size = nodes.size();
		// Every node is a start so parts not reachable from others are checked too; finished nodes
		// return at once.
		for (int i = 0; i < size; i++) {
			Node node = (Node) nodes.get(i);
			if (hasLoop(format, node, color, done))
				return true;
		}
		return false;
	}

	public final boolean hasLoop() {
		return hasLoop(Edge.ANY_FORMAT);
	}

	/**
	 * 
	 * Constructs an empty graph<br>
	 * 
	 **/
	protected Graph() {
		freeColor = 1;
		nodes = new Vector();
	}

	/**
	 * 
	 * Copy constructor<br>
	 * 
	 * @param source -
	 *            graph to copy
	 * 
	 **/
	protected Graph(Graph source) {
		this(source, Edge.ANY_FORMAT);
	}

	protected Graph(Graph source, int format) {
		this();
		Vector nodes = source.getAllNodes();
		addSubgraph(source, nodes, format);
	}

	protected void saveVCGDetails(OutputStream output) throws IOException {
	}

	/**
	 * Writes each node followed by its out-edges, so every edge appears once, between the graph's
	 * opening and closing braces.
	 */
	public final void saveVCG(OutputStream output) throws IOException {
		output.write("graph: {\n".getBytes());
		saveVCGDetails(output);
		for (int i = 0, size = nodes.size(); i < size; i++) {
			Node node = (Node) nodes.get(i);
			node.saveVCG(output);
			DuplexLink current = node.outNext;
			while (current != node) {
				Edge edge = (Edge) current;
				current = current.outNext;
				edge.saveVCG(output);
			}
		}
		output.write("}\n".getBytes());
	}
}
