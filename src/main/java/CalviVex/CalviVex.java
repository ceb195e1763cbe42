package CalviVex;

import CGraph.CEdge;
import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Utils.BinaryTree;

import bco.util.ActionBase;

/**
 * Finds the loop nesting of a control flow graph on a copy of it. Edges are classed by node
 * numbering, each loop's nodes are painted by color, and inner loops are collapsed into their
 * heads before the enclosing loop is walked. All working state is static and is overwritten by
 * each calviVex call.
 */
public final class CalviVex implements ConstCGraph {
    private static Node graph_begin, graph_end;
    private static CGraph graph;
    private static LoopTree loop_tree;
    static LTNode main_loop;
    /**
     * Node colors: -1 marks a resolved node, and 0 marks graph_begin and graph_end. A node still
     * to resolve holds its loop depth, 1 for the main loop. paintLoop briefly raises colors by one
     * or two above that.
     */
    private static int paint_color,  // Color of breaths first search
            stop_color;   // Limiter for breaths first search

    /**
     * Initialization of analysis: search of back edges;
     * collecting nodes of the main loop.
     */
    private final static BinaryTree backEdges()   {
        BinaryTree    result = new BinaryTree();

        DuplexList	DuplexList_iterator;
        Node	graph_end = CalviVex.graph_end;

        // Both ends get 0, below the starting color 1, so nodeResolve never enters them.
        graph_begin.color = graph_end.color = 0; // Not marked.

        for (DuplexList_iterator = graph_begin; (DuplexList_iterator = DuplexList_iterator.OutNext) != graph_begin; )   {
            CNode	node;
            int         n;
            Edge        main_edge;
            Node	main_node;
            DuplexList	in_iterator;

            // The out-list of graph_begin serves as the node list: every target except graph_end
            // joins the main loop with color 1.
            if ((main_node = (main_edge = (Edge)DuplexList_iterator).getTo()) == graph_end) continue;

            node            = (CNode)main_node;
            node.color      = 1;
            node.isLoopHead = false;
            n               = node.n_number;

            for (in_iterator = node; (in_iterator = in_iterator.InNext) != node; )   {
                Edge        edge;
                Node	from;
                int         from_number;

                // Format-4 edges are skipped here and in every walk below, so they never count as
                // loop edges.
                if ((edge = (Edge)in_iterator).hasFormat(SpecialEdge)) continue;

                // Type 1 is a forward edge and type 2 a back edge. A source numbered no lower than
                // its target, a self-loop included, gives a back edge and makes the target a loop
                // head.
                if ((from_number = (from = edge.getFrom()).n_number) < n)  {
                    ((CEdge)edge).type = StraightTypeEdge;
                }
                else  {
                    node.isLoopHead = true;
                    ((CEdge)edge).type = BackTypeEdge;
                }
            }

            result.insert(node);
        }

        return result;
    }

    /**
     * Down going recursive procedure of paint color mark to all
     * nodes, reachable by forward edges from head.
     * \param start is a current node-parameter of input.
     * \return nothing.
     */
    private final static void paintDown(Node start)   {
        DuplexList	DuplexList_iterator;

        // Resolved nodes (-1) and nodes colored below the enclosing loop's color stop the walk.
        // The second test stops revisits.
        if (start.color <= stop_color || start.color == paint_color) return;

        start.color = paint_color;

        for (DuplexList_iterator = start; (DuplexList_iterator = DuplexList_iterator.OutNext) != start; )   {
            Edge        edge;

            // Back edges are not followed, so only what the head reaches along forward edges is
            // painted.
            if (!(edge = (Edge)DuplexList_iterator).hasFormat(SpecialEdge) && ((CEdge)edge).type != BackTypeEdge)
                paintDown(edge.getTo());
        }
    }

    /**
     * Upper going recursive procedure of paint color mark to all
     * nodes, from which start is reachable, collecting them into loop.
     * \param start is a current node-parameter of input.
     * \return nothing.
     */
    private final static void paintUp(Node start, BinaryTree loop)   {
        DuplexList	DuplexList_iterator;

        // With stop_color at color0, only nodes that paintDown painted color0 + 1 pass. The loop
        // is therefore the nodes that are reached from the head and also lead back to it.
        if (start.color <= stop_color || start.color == paint_color) return;

        start.color = paint_color;

        loop.insert((CNode)start);

        for (DuplexList_iterator = start; (DuplexList_iterator = DuplexList_iterator.InNext) != start; )   {
            Edge  edge;

            if ((edge = (Edge)DuplexList_iterator).hasFormat(SpecialEdge)) continue;

            paintUp(edge.getFrom(), loop);
        }
    }

    /**
     * Searching of loop, corresponding to the head given.
     * \param head is a head of loop.
     * loop is a loop, in which this loop is inserted.
     * head_color is a color of nodes of the loop to which insert is being
     * done.
     * \return a sub loop found.
     */
    private final static BinaryTree paintLoop(Node head, BinaryTree loop0, int color0)   {
        BinaryTree    loop;
        CNode    bounder;
        DuplexList    DuplexList_iterator;
        int     bad_color;

        // Pass one paints color0 + 1 on every node the head reaches. Pass two repaints color0 + 2
        // on those nodes that lead to a back edge source.
        stop_color  = color0 - 1;
        paint_color = color0 + 1;

        paintDown(head);

        stop_color  = color0;
        paint_color = color0 + 2;

        loop = new BinaryTree();

        for (DuplexList_iterator = head; (DuplexList_iterator = DuplexList_iterator.InNext) != head; )   {
            Edge  edge;

            if ((edge = (Edge)DuplexList_iterator).hasFormat(SpecialEdge) || ((CEdge)edge).type != BackTypeEdge)
                continue;

            // Painting up starts from the sources of back edges into the head. The head itself is
            // reached and included, since paintDown painted it.
            paintUp(edge.getFrom(), loop);
        }

        // Example with color0 = 1: reached-only nodes hold 2 and drop back to 1. Loop nodes hold 3
        // and drop to 2, one deeper than the enclosing loop, which is the color nodeResolve
        // expects next.
        bad_color = color0 + 1;

        for (bounder = (CNode)loop0.min(); bounder != null; bounder = (CNode)loop0.next(bounder))   {
            if (bounder.color < bad_color) continue;

            -- bounder.color;
        }

        return loop;
    }

    /**
     * Search of an edge between two nodes.
     * \param from - one node to search an edge;
     * to - other node.
     * \return an edge if found, \p null otherwise.
     */
    private final static Edge getEdge(Node from, Node to)   {
        DuplexList	DuplexList_iterator;
        Edge	edge;

        // Returns the first matching edge in the out-list of from; a null end gives null.
        if (from == null || to == null) return null;

        for (DuplexList_iterator = from; (DuplexList_iterator = DuplexList_iterator.OutNext) != from; )
            if ((edge = (Edge)DuplexList_iterator).getTo() == to) return edge;

        return null;
    }

    /**
     * Function for factorizing a loop,
     * loop is being factorized;
     * \return new loop head.
     */
    private final static CNode factorizeLoop(LTNode loop_node)   {
        CNode    base_node, node;
        int        back_edges;
        DuplexList		DuplexList_iterator, next;
        BinaryTree    loop;

        // Counts the head's non-format-4 in-edges of type 2.
        for (back_edges = 0, DuplexList_iterator = loop_node.head; (DuplexList_iterator = DuplexList_iterator.InNext) != loop_node.head;)   {
            Edge	edge;

            if (!(edge = (Edge)DuplexList_iterator).hasFormat(SpecialEdge) && ((CEdge)edge).type == BackTypeEdge)
                ++ back_edges;
        }

        loop_node.back_edges = back_edges;

		loop = loop_node.nodes;

        node               = (CNode)loop.min(); // Minimal in numeration
        base_node = loop_node.head; // Head of a base loop

        // Entries are the Ncopy counterparts of head edges coming from outside the loop, taken in
        // reverse in-list order via InPrev. An edge with no counterpart is not recorded.
        for (DuplexList_iterator = base_node; (DuplexList_iterator = DuplexList_iterator.InPrev) != base_node;)   {
            Edge edge, ed;

            if (!(edge = (Edge)DuplexList_iterator).hasFormat(SpecialEdge) &&
                    loop.search((CNode)edge.getFrom()) == null && (ed = getEdge(edge.getFrom().Ncopy, base_node.Ncopy)) != null)  {
                loop_node.in.addElement(ed);
            }
        }

        for (DuplexList_iterator = base_node; (DuplexList_iterator = DuplexList_iterator.OutNext) != base_node;)   {
            Edge edge, ed;

            if (!(edge = (Edge)DuplexList_iterator).hasFormat(SpecialEdge) &&
                    loop.search((CNode)edge.getTo()) == null && (ed = getEdge(base_node.Ncopy, edge.getTo().Ncopy)) != null)  {
                loop_node.out.addElement(ed);
            }
        }

		// Merging of others nodes.
        for (; node != null; node = (CNode)loop.next(node))   {
            // The head stays. Every other loop node hands its edges to and from outside the loop
            // over to the head and is then deleted, so the whole loop becomes one node.
            if (node == base_node) continue;

            // Updating connections of In-edges. & Out-edges.
            // A reconnected edge leaves the list, so the iterator stays in place.
            for (DuplexList_iterator = node; (next = DuplexList_iterator.InNext) != node;)   {
                Edge edge, ed;

                if (!(edge = (Edge)next).hasFormat(SpecialEdge) &&
                        loop.search((CNode)edge.getFrom()) == null)  {
                    if ((ed = getEdge(edge.getFrom().Ncopy, node.Ncopy)) != null) loop_node.in.addElement(ed);

                    // Only edges from outside the loop move; edges inside the loop are left on
                    // node when it is deleted.
                    graph.reconnectTo(edge, base_node);
                    continue;
                }

                DuplexList_iterator = next;
            }

            for (DuplexList_iterator = node; (next = DuplexList_iterator.OutNext) != node;)   {
                Edge edge, ed;

                if (!(edge = (Edge)next).hasFormat(SpecialEdge) &&
                        loop.search((CNode)edge.getTo()) == null)   {
                    if ((ed = getEdge(node.Ncopy, edge.getTo().Ncopy)) != null)  loop_node.out.addElement(ed);

                    graph.reconnectFrom(edge, base_node);
                    continue;
                }

                DuplexList_iterator = next;
            }

            graph.deleteNode(node);
        }

        return base_node;
    }

    private final static void nodeResolve(LTNode loop_node, int color, Node start)   {
        LTNode    new_loop_node;
        CNode		base_node;
        DuplexList		DuplexList_iterator;

        // Only nodes holding the current loop's color are visited. Resolved nodes, nodes of other
        // loops and graph_begin/graph_end are skipped.
        if (start.color != color) return;

        if (((CNode)start).isLoopHead)   {
            if (loop_node != null)  { // For all loops, except main one :
                new_loop_node = loop_tree.newLoop();

                loop_tree.connect(loop_node, new_loop_node);

                // Loop nodes come back colored color + 1. They also stay in loop_node.nodes, so
                // the node sets of the tree are nested.
                new_loop_node.nodes   = paintLoop(start, loop_node.nodes, color);
            }
            else  { // For a main_loop's head :
                new_loop_node = main_loop;
                // begin arrives with color 1. Lowering to 0 makes its successors visited with
                // color 1, the color backEdges gave every node.
                --color;       // color = position for paint;
            }

            (new_loop_node.head = (CNode)start).color = -1; // Means marked.

            // The body is resolved first, so inner loops found there are factorized before this
            // loop is.
            for (DuplexList_iterator = start; (DuplexList_iterator = DuplexList_iterator.OutNext) != start; )   {
                Edge        edge;
                Node		to;

                if (!(edge = (Edge)DuplexList_iterator).hasFormat(SpecialEdge) && ((CEdge)edge).type != BackTypeEdge)
                    nodeResolve(new_loop_node, color + 1, (to = edge.getTo()));
            }

            // The main loop is never factorized.
            if (new_loop_node == main_loop) return;

            // After collapsing, the head carries the loop's exits. It is walked on below as an
            // ordinary node of the enclosing loop, at the enclosing color.
            base_node = factorizeLoop(new_loop_node);
            // In any other case :
        }
        else base_node = (CNode)start;

        base_node.color = -1;   // Means marked for every node in the base loop.

        for (DuplexList_iterator = base_node; (DuplexList_iterator = DuplexList_iterator.OutNext) != base_node; )   {
            Edge        edge;

            if (!(edge = (Edge)DuplexList_iterator).hasFormat(SpecialEdge) && ((CEdge)edge).type != BackTypeEdge)
                nodeResolve(loop_node, color, edge.getTo());
        }
    }

    private final static void LTNodeResolve(LTNode loop_node)   {
        LTOutIterator it, end;

        // Replaces the head and every node by its Ncopy counterpart, then does the same for each
        // inner loop.
        loop_node.head = (CNode)loop_node.head.Ncopy;

        BinaryTree result = new BinaryTree();

        BinaryTree base_node = loop_node.nodes;
        CNode node;
        for (node = (CNode)base_node.min(); node != null; node = (CNode)base_node.next(node))  {
            result.insert((CNode)node.Ncopy);
        }

        loop_node.nodes = result;

        for (it = loop_node.outBegin(), end = loop_node.outEnd(); !it.equals(end); it.moveNext())   {
            LTEdge le;

            LTNodeResolve((le = it.getEdge()).getTo());
        }
    }

    /**
     * Function for loop resolving
     * base_graph is a CFG for resolving
     * \return loop_tree - description of cycles in structural form
     */
    public final static LoopTree calviVex(CGraph base_graph, final boolean createPreheaders)   {
        CNode end, begin;
        DuplexList	DuplexList_iterator, next;

        // Save input information in the local variables
        graph = (CGraph)base_graph.copy();

        graph.btreeCreate();

        graph_begin = graph.nodeBegin();
        graph_end   = graph.nodeEnd();

        // Creating of edges from graph's source to it's drain
        begin = graph.newNode(-1 << 30);
        end   = graph.newNode((1 << 30) - 1);

        // A reconnected edge leaves the list, so the iterator stays in place.
        for (DuplexList_iterator = graph_begin; (next = DuplexList_iterator.OutNext) != graph_begin; )   {
            Edge  edge;

            if ((edge = (Edge)next).hasFormat(SpecialEdge))  {
                DuplexList_iterator = next;
                continue;
            }

            // Each entry edge now leaves begin. graph_begin keeps a format-4 edge to the old
            // target, so backEdges still lists it.
            graph.reconnectFrom(edge, begin);
            graph.connect(graph_begin, edge.getTo(), SpecialEdge);
        }

        for (DuplexList_iterator = graph_end; (next = DuplexList_iterator.InNext) != graph_end; )   {
            Edge  edge;

            if ((edge = (Edge)next).hasFormat(SpecialEdge))  {
                DuplexList_iterator = next;
                continue;
            }

            // Likewise each edge into graph_end now enters end, and a format-4 edge keeps the old
            // source linked to graph_end.
            graph.reconnectTo(edge, end);
            graph.connect(edge.getFrom(), graph_end, SpecialEdge);
        }

        // end -> begin closes the program into one loop. When numbering puts end after begin this
        // is a back edge, so begin is a loop head and nodeResolve(null, 1, begin) takes the
        // main-loop branch.
        graph.connect(end, begin, JumpControlEdge);
        graph.connect(graph_begin, begin, FailControlEdge);
        graph.connect(end, graph_end, JumpControlEdge);
        // Numbering must follow all rewiring, since backEdges classes edges by n_number.
        graph.nm_Numeration();   // Numeration of input graph.

        // Creating main loop, from it all loops in the structural variant
        // will have inclusion structure.
        main_loop        = new LTNode();
        main_loop.nodes = backEdges();
        loop_tree        = new LoopTree(main_loop);

        nodeResolve(null, 1, begin);

        // Sign of drain and source deleting.
        BinaryTree base_nodes = main_loop.nodes;
        // begin and end exist only in the copy, so they are dropped before nodes are mapped to
        // base_graph.
        base_nodes.delete(begin);
        base_nodes.delete(end);

        // Updating of AdNodes for nodes in all loops.
        LTNodeResolve(main_loop);

        // Clearing head of the main loop.
        main_loop.head = null;

        // Runs after LTNodeResolve has read the Ncopy links.
        base_graph.nullcopy();

        // A null head marks the main loop, which createPreheaders skips.
        if(createPreheaders)
            createPreheaders(base_graph);

        return loop_tree;
    }

    private static void createPreheaders(final CGraph cfGraph) {
        loop_tree.forEachNode(new ActionBase() {
            public final void perform(final Object o) {
                final LTNode loop = (LTNode)o;

                if(loop.head == null)
                    return;

                // Only loops with one entry get a preheader.
                if(!loop.hasOneEntry())
                    return;

                CNode preheader = loop.createPreheader(cfGraph);
                LTNode p = loop;
                // The preheader joins every enclosing loop up to the main loop, but not the loop
                // itself. The loop here is never main_loop, because the main loop's head is null.
                do {
                    p = p.getInEdge().getFrom();
                    p.nodes.insert(preheader);
                } while(p != main_loop);
            }
        });
    }
}
