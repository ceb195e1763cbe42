/*
 * Keeps a directed graph between special nodes Begin and End. newNode links each new node from
 * Begin and to End with SpecialEdge edges, so walks forward from Begin or backward from End can
 * reach it. Each walk takes a fresh value from getFreeColor and treats a node whose color equals
 * it as visited, so no reset is needed. On these walks rest nm numbering and loop detection,
 * removal of surplus special edges, copying through each node's Ncopy, and VCG output.
 */
package Graph;

import Optimizations.BCOOut;

import Utils.Action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class Graph implements ConstGraph,Cloneable {
	protected Node Begin;
	protected Node End;

	private int FreeColor = 0;

	protected int M_number = 0;
	protected int N_number = 0;

	public Node nodeBegin(){ return Begin; }
	public Node nodeEnd(){ return End; }

	public int getFreeColor (){ return ++FreeColor; }
	public int getFreeColor(int value){
		FreeColor += value;
		return FreeColor;
	}

	/**
	 * Walks depth first along out-edges, skipping edges whose Format equals SpecialEdge exactly,
	 * and calls a on each node after its successors. Begin and End are marked but never passed to
	 * a.
	 */
	public final void paintNode(Node node, int color, Action a) {
	if (node.color == color) return;
	node.color = color;

	DuplexList iterator = node;
	while ((iterator = iterator.OutNext) != node) {
		Edge edge = (Edge) iterator;
		if (edge.Format != ConstGraph.SpecialEdge )
			paintNode(edge.getTo(), color, a);
	}
	if (node != Begin && node != End) a.doWith(node);
}

	public Graph(){
			Begin = new NodeSpecial("Begin",this);
			End   = new NodeSpecial("End",this);

		new Edge(Begin,End,ConstGraph.SpecialEdge);
	}
	
	public Graph(String nBegin, String nEnd) {
		Begin = new NodeSpecial(nBegin, this);
		End = new NodeSpecial(nEnd, this);
		new Edge(Begin, End, ConstGraph.SpecialEdge);
	}
	
	public Node newNode(){
		Node node = new Node();
		return newNode( node );
	}

	public Node newNode( Node node ){
		connect(Begin, node, ConstGraph.SpecialEdge);
		connect(node, End, ConstGraph.SpecialEdge);

		return node;
	}

	public Edge connect(Node from, Node to){
		return new Edge(from, to);
	}

	public Edge connect(Node from, Node to, int format){
		return new Edge(from, to, format);
	}

	public void disconnect(Edge edge){
		edge.delete();
	}

	public void disconnect(Node from, Node to){
		DuplexList list = from.OutNext;

		// list moves on before a matching edge is deleted, because delete links that edge to
		// itself and the walk would then never return to from.
		while (list != from) {
			Edge edge = (Edge) list;
			list = list.OutNext;
			if ( edge.getTo() == to ) edge.delete();
		}
	}

	public void reconnectFrom( Edge edge, Node newFrom ){
		edge.replaceFrom( newFrom );
	}

	public void reconnectTo( Edge edge, Node newTo ){
		edge.replaceTo(newTo);
	}

	public void reconnectInEdges( Node oldNode, Node newNode ){
		oldNode.replaceIn(newNode);
	}

	public void reconnectOutEdges( Node oldNode, Node newNode ){
		oldNode.replaceOut(newNode);
	}

	public void reconnectEdges( Node oldNode, Node newNode ){
		oldNode.replaceIn(newNode);
		oldNode.replaceOut(newNode);
	}


	public void changeNode(Node oldNode, Node newNode){
		delOutEdgesOfNode( newNode );
		reconnectEdges( oldNode, newNode );
	}

	public void delInEdgesOfNode(Node node){
		while ( node.InNext != node ) disconnect((Edge)node.InNext);
	}

	public void delOutEdgesOfNode(Node node){
		while ( node.OutNext != node ) disconnect((Edge)node.OutNext);
	}

	public void deleteNode(Node node){
		delInEdgesOfNode(node);
		delOutEdgesOfNode(node);
	}

	/**
	 * Numbers nodes in preorder by m_number and in postorder by n_number counting down from 0. A
	 * self-loop or an edge back to a node still being walked is then the only kind whose source's
	 * n_number is not below its target's, which hasLoop tests.
	 */
	protected void nm_Numeration( Node node, int color){
		if (node.color == color) return;
		node.color = color;
		node.m_number = M_number++;

		DuplexList list = node.OutNext;

		while( list != node ){
			Edge edge = (Edge)list;
			nm_Numeration( edge.getTo(), color );
			list = list.OutNext;
		}

		node.n_number = N_number--;
	}

	/**
	 * Method performces nm_Numeration of nodes.
	 * It is needed to broom reverse edges in graph.
	 */
	public int nm_Numeration(){
		N_number = 0;
		M_number = 0;
		nm_Numeration( Begin, getFreeColor() );

		// Example: with one node A added by newNode, preorder gives Begin 0, A 1, End 2 and
		// postorder gives End 0, A -1, Begin -2; the result is 3, the count of nodes reachable
		// from Begin.
		return M_number;
	}

	/**
	 * Walks backward from End clearing Ncopy, so the copying code can take a non-null Ncopy to
	 * mean a copy exists.
	 */
	private void nullcopy( Node node, int color ){
		if ( node.color == color ) return;

		node.Ncopy = null;
		node.color = color;

		DuplexList list = node.InNext;
		while ( list != node ){
			Edge edge = (Edge)list;
			nullcopy( edge.getFrom(), color );
			list = list.InNext;
		}
	}

	public void nullcopy(){
		nullcopy( End, getFreeColor() );
	}

	/**
	 * Copies depth first backward from End. The new node is made before predecessors are visited,
	 * so a cycle that returns here finds node marked and gets its Ncopy, which this code reads as
	 * node's copy. Walking InPrev while each copied edge goes to the front of the new in-ring
	 * keeps the order: e1,e2,e3 are visited as e3,e2,e1 and end up as e1,e2,e3.
	 */
	private Node copy( Node node, Graph graph, int color ){
		if ( node.color == color ) return node.Ncopy;
		node.color = color;

		DuplexList list = node.InPrev;

		Node newnode = (node instanceof NodeSpecial) ? ((NodeSpecial)node).copy( graph ) : node.copy(); 

		while ( list != node ){
			Edge edge = (Edge)list;

			Node nextnode = copy( edge.getFrom(), graph, color );
			edge.copy( nextnode, newnode );

			list = list.InPrev;
		} 
		return newnode;
	}

	/**
	 * The clone shares every field with this graph, so End and Begin are replaced by the copies.
	 * Only nodes with a path to End are copied, and the originals' Ncopy is cleared again
	 * afterwards.
	 */
	public Graph copy(){
		try{
			Graph graph = (Graph)clone();
			graph.End = copy( End, graph, getFreeColor() );
			graph.Begin = Begin.Ncopy;
			graph.getFreeColor();
			nullcopy( End, getFreeColor() );

			return graph;
		}catch ( CloneNotSupportedException e){
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Copies the listed nodes inside this same graph. An in-edge is copied from its source's Ncopy
	 * when that is set, and from the original source otherwise. An out-edge is copied only when
	 * its target's Ncopy is null, so an edge between two copied nodes is made once, from the
	 * target's side.
	 */
	public void copySubGraph( Vector subGraph ){
		nullcopy();

		Node[] arrNode = new Node[subGraph.size()];

		for( int i = subGraph.size() - 1; i >= 0; i-- ){
			Node node = (Node)subGraph.elementAt( i );

			arrNode[i] = node.copy();
		}

		for( int i = subGraph.size() - 1; i >= 0; i-- ){
			Node node = (Node)subGraph.elementAt( i );

			DuplexList list = node.InPrev;

			while ( list != node ){
				Edge edge = (Edge)list;

				if ( edge.getFrom().Ncopy == null )
					edge.copy( edge.getFrom(), arrNode[i] );
				else
					edge.copy( edge.getFrom().Ncopy, arrNode[i] );

				list = list.InPrev;
			}

			list = node.OutPrev;

			while ( list != node ){
				Edge edge = (Edge)list;

				if ( edge.getTo().Ncopy == null )
					edge.copy( arrNode[i], edge.getTo() );

				list = list.OutPrev;
			}

		}

	}

	private final boolean cleanOutEdges( Node node ){
		DuplexList list = node.OutNext;

		Edge sp_edge = null;
		int  vol_edges = 0;

		while( list != node ){
			Edge edge = (Edge)list;
			vol_edges++;

			if ( edge.Format == ConstGraph.SpecialEdge ) sp_edge = edge;
			list = list.OutNext;
		}

		if ( sp_edge != null && vol_edges > 1 ){
			disconnect(sp_edge);
			return true;
		}

		return false;
	}

	protected final boolean cleanInEdges( Node node ){
		DuplexList list = node.InNext;

		Edge sp_edge = null;
		int  vol_edges = 0;

		while( list != node ){
			Edge edge = (Edge)list;
			vol_edges++;

			if ( edge.Format == ConstGraph.SpecialEdge ) sp_edge = edge;
			list = list.InNext;
		}

		if ( sp_edge != null && vol_edges > 1 ) {
			disconnect(sp_edge);
			return true;
		}

		return false;
	}

	/**
	 * Does nothing if hasLoop finds a cycle. Otherwise it drops SpecialEdge edges from each node's
	 * in- and out-rings while the count taken from getInDegree or getOutDegree stays above one.
	 * Example: in-edges Begin→A (special) and X→A give 2, so the special edge goes and the count
	 * falls to 1.
	 */
	public void cleanEdges(){
		if (hasLoop()) return;

		Vector nodes = getAllNodes();
		int size = nodes.size();

		for( int i = 0; i < size; i++ ){
			Node node = (Node)nodes.elementAt( i );
			int power = node.getInDegree();

			for( DuplexList list = node; list.InNext != node; ){
				Edge edge = (Edge)list.InNext;

				if ( edge.Format == ConstGraph.SpecialEdge && power > 1 ){
					disconnect( edge );
					power--;
				}else{
					list = list.InNext;
				}
			}

			power = node.getOutDegree();
			for( DuplexList list = node; list.OutNext != node; ){
				Edge edge = (Edge)list.OutNext;

				if ( edge.Format == ConstGraph.SpecialEdge && power > 1 ){
					disconnect( edge );
					power--;
				}else{
					list = list.OutNext;
				}
			}
		}

		// getAllNodes leaves out Begin and End, so Begin's direct special edges to End are dropped
		// here while Begin has another out-edge.
		int power = Begin.getOutDegree();
		for( DuplexList list = Begin; list.OutNext != Begin && power > 1; ){
			Edge edge = (Edge)list.OutNext;
			Node node = edge.getTo();

			if ( node == End && edge.Format == ConstGraph.SpecialEdge ){
				disconnect( edge );
				power--;
			}else{
				list = list.OutNext;
			}
		}
	}

	private boolean hasLoop( Node node, int color ){
		if ( node.color == color ) return false;
		node.color = color;

		for( DuplexList list = node.OutNext; list != node; list = list.OutNext ){
			Edge edge = (Edge)list;
			if ( edge.getFrom().n_number >= edge.getTo().n_number ) return true;
			if ( hasLoop( edge.getTo(), color ) ) return true;
		}

		return false;
	}

	public boolean hasLoop(){
		nm_Numeration();
		return hasLoop( Begin, getFreeColor() );
	}

	protected void draw(Node node, int color, PrintWriter out) {
		DuplexList list = node.InPrev;

		node.color = color;

		node.printVCG(out);

		int i = 1;
		while (list != node) {
			Edge edge = (Edge) list;

			out.println(edge.toString(ConstGraph.ConstVCG, i));

			if (edge.getFrom().color != color) {
				draw(edge.getFrom(), color, out);
			}
			list = edge.InPrev;
			i++;
		}
	}

	/**
	 * Writes Begin, then each node forEachNode reaches, then End, each followed by its in-edges,
	 * so every edge is written once, at its target. hidden: 4 hides edge class 4, which is the
	 * value SpecialEdge edges carry as their class.
	 */
	public void draw(PrintWriter Out, String label, String title, final int folding) {
		final PrintWriter out = Out;

		out.println("graph: {");

		if (label != null)
			out.println("label: \"" + label + "\"");
		if (title != null)
			out.println("title: \"" + title + "\"");
		if (folding != 0)
			out.println("folding :1");

		out.println("hidden: 4");
		out.println("layoutalgorithm: minbackward");

		Action act = new Action() {
			public void doWith(Object obj) {
				Node node = (Node) obj;
				DuplexList list = node.InPrev;

				node.printVCG(out);

				int i = 1;
				while (list != node) {
					Edge edge = (Edge) list;
					out.println(edge.toString(ConstGraph.ConstVCG, i));
					list = edge.InPrev;
					i++;
				}
			}
		};

		act.doWith(Begin);
		forEachNode(act);
		act.doWith(End);

		out.println("}");
	}

	public void draw( String name_out, int folding ){
		PrintWriter out;

		try{
			out = new PrintWriter(new FileOutputStream(name_out), true );
		}catch( IOException e ){
			BCOOut.println("Error in new PrintWriter(new FileOutputStream(" + name_out + "))");
			return;
		}

		draw( out, null, null, folding );

		out.close();
	}

	public void draw( String name_out ){
		draw( name_out, 0 );
	}

	public static void viewVCGFile( String name_out ){
		String xvcg =    "/auto/java/bin/xvcg -nocolors";
		String command = "/auto/java/bin/runrm "+xvcg+" -delete "+name_out;

		Runtime myprocess = Runtime.getRuntime();
		try{
			myprocess.exec( command );
		}catch(Exception e){
			BCOOut.println("ERROR in exec(\"" + command + "\")\n" + e.getMessage());
		}
	}

	/**
	 * Picks the first file_N.vcg that does not exist yet; with file_0.vcg and file_1.vcg present
	 * it takes file_2.vcg.
	 */
	public void view(){
		String name_out = null;
		File file;

		for( int i = 0; i < 1000000; i++ ){
			name_out = new StringBuffer().append("file_").append(i).append(".vcg").toString();
			file = new File( name_out );

			if ( !file.exists() ) break;

			name_out = null;
		}

		if ( name_out == null ) BCOOut.println( "Error no free name for xvcg" );

		draw( name_out );

		viewVCGFile( name_out );
	}

	public void forEachNode( Action a ){
		forEachNode( End, getFreeColor(), a );
	}

	/**
	 * Walks backward from End along InPrev and calls a on each node after its unvisited
	 * predecessors, so in an acyclic graph sources come first. Nodes with no path to End are never
	 * reached.
	 */
	protected void forEachNode( Node node, int color, Action a ){
		if( color == node.color ) return;

		node.color = color;

		for( DuplexList list = node.InPrev; list != node; list = list.InPrev )
			forEachNode( ((Edge)list).getFrom(), color, a );

		if (node != Begin && node != End) a. doWith ( node );
	}

	public Vector getAllNodes(){
		final Vector v = new Vector();

		forEachNode( new Action(){ public void doWith( Object obj ){ v.addElement( obj ); } } );

		return v;
	}
	
	/**
	 * countOut counts successors that have not yet arrived. The node is marked and handed to a
	 * only on the arrival that brings it to 0 or below, and only then are its predecessors
	 * visited. A node on a cycle waits on a successor that waits on it, so it is never handed to
	 * a.
	 */
	protected void forEachWideNode( Node node, int color, Action a ){
		if ( color == node.color ) return;

		node.countOut--;
		if ( node.countOut > 0 ) return;

		node.color = color;

		if( node != Begin && node != End ) a.doWith( node );

		for( DuplexList list = node.InNext; list != node; list = list.InNext )
			forEachWideNode( ((Edge)list).getFrom(), color, a );
	}

	/**
	 * Sets countOut to each node's out-degree, Begin and End included, then starts at End. If End
	 * has no out-edges it drops to -1 and goes on at once.
	 */
	public void forEachWideNode( Action a ){
		Vector v = getAllNodes();

		v.addElement( End );
		v.addElement( Begin );

		for( int size = v.size(), i = 0; i < size; i++ ){
			Node node = (Node)v.elementAt( i );

			DuplexList list = node.OutNext;
			node.countOut = 0;

			while ( list != node ){
				node.countOut++;
				list = list.OutNext;
			}
		}

		forEachWideNode( End, getFreeColor(), a );
	}

	public Enumeration elements(){
		return getAllNodes().elements();
	}
}
