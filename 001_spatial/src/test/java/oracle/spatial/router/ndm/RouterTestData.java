package oracle.spatial.router.ndm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes the router test data, router/router-data.sql under 001_spatial/src/test/resources, once:
 * the product writes no partition BLOB, so this writes the format that
 * RouterPartitionBlobTranslator.blobToPartition reads (the layout with turn barrier lists) and
 * the trucking BLOB that RouterUserDataIO reads.
 * <p>
 * The network ROUTER_NET: a grid of 8 x 6 nodes, 0.01 degree apart (about 880 m east-west and
 * 1112 m north-south), around (-122.50, 37.70). Row 2 is the highway "I-80" (function class 1,
 * 29 m/s) and column 5 the highway "US-101" (class 2, 25 m/s), the other roads are local (class 4,
 * 13 m/s). Level 1 partitions: 1 (columns 0-3) and 2 (columns 4-7); the highways are partition 0 at
 * level 2. Partition 3 is an island of 8 highway nodes and one local road, reachable from nowhere
 * else. Road k has edges k (west to east or south to north) and -k, length the great circle
 * distance of its ends (the router's GeodeticCostFunction). Trucks: the road from (2,0) to (3,0)
 * on Alpha St has a height limit of 3.5 m. DIVIDER is '1' on every road, so that a location is one
 * point on the network, on the edge of its side (with 'N' it would be two, on either edge, and
 * MBRLinkLevelSelector would then need 8 highway nodes around it, more than this network has).
 * <p>
 * Run: java -cp ... oracle.spatial.router.ndm.RouterTestData 001_spatial/src/test/resources/router/router-data.sql
 */
public class RouterTestData
{
  /**
   * Written both as the sdo_router_data_version row and, length first, as UTF-16 chars at the head
   * of partition 0's trucking BLOB.
   */
  static final String DATA_VERSION = "11.2.0.4.0";
  static final int NX = 8, NY = 6;
  static final double X0 = -122.50, Y0 = 37.70, STEP = 0.01;
  static final String[] ROW_NAMES = {"Alpha St", "Bravo St", "I-80", "Delta St", "Echo St", "Foxtrot St"};
  static final String[] COL_NAMES = {"1st Ave", "2nd Ave", "3rd Ave", "4th Ave", "5th Ave", "US-101", "7th Ave", "8th Ave"};

  static class Node
  {
    long id; double x, y; boolean highway; int partition;
    Node(long id, double x, double y, int partition) { this.id = id; this.x = x; this.y = y; this.partition = partition; }
  }

  static class Link
  {
    long id; Node from, to; int funcClass; short speed; String name; double cost;
    float height = Float.NaN;
    Link(long id, Node from, Node to, int funcClass, int speed, String name)
    {
      this.id = id; this.from = from; this.to = to; this.funcClass = funcClass; this.speed = (short) speed;
      this.name = name; this.cost = geodetic(from, to);
    }
  }

  List<Node> nodes = new ArrayList<Node>();
  List<Link> links = new ArrayList<Link>();

  /**
   * Node (i,j) gets 1000 + 10j + i, e.g. (3,2) is 1023; ids stay unique because NX is at most 10.
   */
  static long gridId(int i, int j) { return 1000 + 10 * j + i; }

  static double geodetic(Node a, Node b)
  {
    double r = Math.PI / 180;
    double c = Math.sin(a.y * r) * Math.sin(b.y * r) + Math.cos(a.y * r) * Math.cos(b.y * r) * Math.cos((b.x - a.x) * r);
    // Rounding can push c just above 1 (for equal points, say), and acos would then give NaN; the
    // result is in meters.
    return Math.acos(Math.min(1.0, c)) * 6.3712E06;
  }

  /**
   * Linear search; null when no node has the id.
   */
  Node node(long id)
  {
    for (Node n : nodes)
      if (n.id == id) return n;
    return null;
  }

  void road(long k, Node a, Node b, int funcClass, int speed, String name)
  {
    links.add(new Link(k, a, b, funcClass, speed, name));
    links.add(new Link(-k, b, a, funcClass, speed, name));
    // Function classes 1 and 2 make both ends highway nodes, which also puts them in partition 0
    // at link level 2.
    if (funcClass < 3) { a.highway = true; b.highway = true; }
  }

  RouterTestData()
  {
    for (int j = 0; j < NY; j++)
      for (int i = 0; i < NX; i++)
        nodes.add(new Node(gridId(i, j), X0 + i * STEP, Y0 + j * STEP, i < 4 ? 1 : 2));
    // Row roads are numbered 1 to 42, 7 per row, so I-80 (row 2) is 15 to 21 and Alpha St (row 0)
    // is 1 to 7.
    long k = 1;
    for (int j = 0; j < NY; j++)
      for (int i = 0; i + 1 < NX; i++, k++)
        road(k, node(gridId(i, j)), node(gridId(i + 1, j)), j == 2 ? 1 : 4, j == 2 ? 29 : 13, ROW_NAMES[j]);
    // Column roads are numbered 101 to 140, 5 per column going north, e.g. 2nd Ave is 106 to 110
    // and US-101 is 126 to 130.
    k = 101;
    for (int i = 0; i < NX; i++)
      for (int j = 0; j + 1 < NY; j++, k++)
        road(k, node(gridId(i, j)), node(gridId(i, j + 1)), i == 5 ? 2 : 4, i == 5 ? 25 : 13, COL_NAMES[i]);
    // the truck restriction: Alpha St from (2,0) to (3,0), edges 3 and -3
    for (Link l : links)
      if (Math.abs(l.id) == 3) l.height = 3.5f;

    // the island: a highway of 8 nodes (3000..3007) with a local road (3007 to 3010)
    for (int i = 0; i < 8; i++)
      nodes.add(new Node(3000 + i, -122.30 + i * STEP, 37.75, 3));
    // Reached only by the local Island Rd, so it stays out of partition 0.
    nodes.add(new Node(3010, -122.23, 37.76, 3));
    for (int i = 0; i + 1 < 8; i++)
      road(301 + i, node(3000 + i), node(3001 + i), 1, 29, "Island Hwy");
    road(310, node(3007), node(3010), 4, 13, "Island Rd");
  }

  /* ---------- the partition BLOB, as RouterPartitionBlobTranslator reads it ---------- */

  byte[] partitionBlob(int pid) throws IOException
  {
    List<Node> pn = new ArrayList<Node>();
    for (Node n : nodes)
      if (pid == 0 ? n.highway : n.partition == pid) pn.add(n);
    List<Link> local = new ArrayList<Link>(), out = new ArrayList<Link>(), in = new ArrayList<Link>();
    for (Link l : links)
    {
      // The highway level keeps only class 1 and 2 links, so partition 0 holds highway nodes
      // joined by highways.
      if (pid == 0 && l.funcClass >= 3) continue;
      // A link with one end inside is a boundary link, out or in by its direction; links with
      // neither end inside are left out.
      boolean f = pn.contains(l.from), t = pn.contains(l.to);
      if (f && t) local.add(l);
      else if (f) out.add(l);
      else if (t) in.add(l);
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    dos.writeInt(pid);
    dos.writeInt(pn.size());
    for (Node n : pn)
    {
      dos.writeLong(n.id);
      dos.writeFloat((float) n.x);
      dos.writeFloat((float) n.y);
      dos.writeBoolean(n.highway);
      // At the highway level every node is written as partition 0, whatever its level 1 partition.
      dos.writeInt(pid == 0 ? 0 : n.partition);
      List<Long> ins = new ArrayList<Long>(), outs = new ArrayList<Long>();
      // A node's in and out neighbors come from every link kept for this partition, local ones
      // first.
      for (List<Link> list : List.of(local, out, in))
        for (Link l : list)
        {
          if (l.to == n) ins.add(l.from.id);
          if (l.from == n) outs.add(l.to.id);
        }
      dos.writeInt(ins.size());
      for (long id : ins) dos.writeLong(id);
      dos.writeInt(outs.size());
      for (long id : outs) dos.writeLong(id);
    }
    dos.writeInt(local.size());
    dos.writeInt(out.size());
    dos.writeInt(in.size());
    for (Link l : local)
    {
      // refPid -1 leaves out the partition field: only boundary links carry the partition of their
      // other end.
      writeLink(dos, l, -1);
      // Local and in links are each followed by a prohibited turn count, out links by none; the
      // reader relies on this order.
      dos.writeInt(0); // no prohibited turns
    }
    for (Link l : out)
      writeLink(dos, l, l.to.partition);
    for (Link l : in)
    {
      writeLink(dos, l, l.from.partition);
      dos.writeInt(0);
    }
    dos.flush();
    return bos.toByteArray();
  }

  private static void writeLink(DataOutputStream dos, Link l, int refPid) throws IOException
  {
    dos.writeLong(l.id);
    dos.writeLong(l.from.id);
    dos.writeLong(l.to.id);
    if (refPid >= 0) dos.writeInt(refPid);
    dos.writeFloat((float) l.cost);
    dos.writeShort(l.speed);
    dos.writeShort(l.funcClass);
  }

  /* ---------- the trucking BLOB, as RouterUserDataIO reads it ---------- */

  byte[] truckingBlob(int pid) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    if (pid == 0)
    {
      dos.writeInt(DATA_VERSION.length());
      dos.writeChars(DATA_VERSION);
    }
    List<Link> restricted = new ArrayList<Link>();
    for (Link l : links)
      if (!Float.isNaN(l.height) && l.from.partition == pid) restricted.add(l);
    dos.writeInt(pid);
    dos.writeInt(restricted.size());
    for (Link l : restricted)
    {
      dos.writeLong(l.id);
      dos.writeInt(1);
      dos.writeInt(10);  // height restriction
      dos.writeInt(0);
      dos.writeFloat(l.height);
    }
    dos.flush();
    return bos.toByteArray();
  }

  static String hex(byte[] b)
  {
    StringBuilder sb = new StringBuilder("X'");
    // The mask keeps a negative byte to two hex digits instead of a sign-extended int.
    for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
    return sb.append("'").toString();
  }

  static String num(double d)
  {
    // Locale.ROOT keeps the decimal point a '.' whatever the default locale, which the SQL needs.
    return String.format(Locale.ROOT, "%.6f", d);
  }

  void write(PrintWriter w) throws IOException
  {
    w.println("-- Router test data, written by oracle.spatial.router.ndm.RouterTestData (see there).");
    w.println("INSERT INTO sdo_router_data_version (data_version) VALUES ('" + DATA_VERSION + "');");
    for (Node n : nodes)
      w.println("INSERT INTO node (node_id, partition_id, geometry) VALUES (" + n.id + ", " + n.partition +
                ", sdo_geometry(2001, 8307, sdo_point_type(" + num(n.x) + ", " + num(n.y) + ", NULL), NULL, NULL));");
    for (Link l : links)
      w.println("INSERT INTO edge (edge_id, start_node_id, end_node_id, partition_id, func_class, length, speed_limit, divider, name, geometry) VALUES (" +
                l.id + ", " + l.from.id + ", " + l.to.id + ", " + l.from.partition + ", " + l.funcClass + ", " +
                num(l.cost) + ", " + l.speed + ", '1', '" + l.name + "', sdo_geometry(2002, 8307, NULL, sdo_elem_info_array(1, 2, 1), sdo_ordinate_array(" +
                num(l.from.x) + ", " + num(l.from.y) + ", " + num(l.to.x) + ", " + num(l.to.y) + ")));");
    for (Node n : nodes)
    {
      // Every node is at link level 1 in its own partition; highway nodes are also at level 2 in
      // partition 0.
      w.println("INSERT INTO router_net_part (node_id, partition_id, link_level) VALUES (" + n.id + ", " + n.partition + ", 1);");
      if (n.highway)
        w.println("INSERT INTO router_net_part (node_id, partition_id, link_level) VALUES (" + n.id + ", 0, 2);");
    }
    // Partition 0 is the highway level (link level 2), partitions 1 to 3 are level 1.
    for (int pid = 0; pid <= 3; pid++)
    {
      w.println("INSERT INTO router_net_pblob (partition_id, link_level, blob, user_data_included) VALUES (" + pid + ", " +
                (pid == 0 ? 2 : 1) + ", " + hex(partitionBlob(pid)) + ", 'N');");
      w.println("INSERT INTO trucking_user_data (partition_id, trucking_data) VALUES (" + pid + ", " + hex(truckingBlob(pid)) + ");");
    }
  }

  public static void main(String[] args) throws Exception
  {
    // args[0] is the output file, written as UTF-8 and closed even when writing fails.
    try (PrintWriter w = new PrintWriter(args[0], "UTF-8"))
    {
      new RouterTestData().write(w);
    }
  }
}
