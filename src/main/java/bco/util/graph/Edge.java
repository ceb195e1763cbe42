/*
 * An edge joins a from and a to node through the two rings of DuplexLink and carries a bit-mask
 * format; Graph sets the endpoints, and saveVCG writes it as a VCG edge between their ids.
 */
package bco.util.graph;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Edge extends DuplexLink {

	public static final int ANY_FORMAT = -1;

	protected Node from;
	protected Node to;

	int format;

	protected Edge(int format) {
		super();
		this.format = format;
	}

	public final int getFormat() {
		return format;
	}

	/**
	 * True when any bit is shared, so ANY_FORMAT (-1, all bits set) matches every edge whose
	 * format is nonzero.
	 */
	public final boolean hasFormat(int format) {
		return (this.format & format) != 0;
	}

	public final void addFormat(int format) {
		this.format |= format;
	}

	protected void saveVCGDetails(OutputStream output) throws IOException {
	}

	final void saveVCG(OutputStream output) throws IOException {
		output.write("  edge: {\n".getBytes());
		output.write("    sourcename: \"".getBytes());
		output.write(Integer.toString(from.id).getBytes());
		output.write("\"\n".getBytes());
		output.write("    targetname: \"".getBytes());
		output.write(Integer.toString(to.id).getBytes());
		output.write("\"\n".getBytes());
		saveVCGDetails(output);
		output.write("  }\n".getBytes());

	}

}
