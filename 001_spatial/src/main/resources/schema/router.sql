-- Schema of the route server (RouteServerServlet, 001_spatial router and 006_router).
-- NODE and EDGE are the router's road data. Every road has one EDGE row a direction of travel
-- allowed: EDGE_ID for its digitized direction and -EDGE_ID for the opposite one.
-- DIVIDER 'N' lets a location on the road be reached from either side.
CREATE TABLE node (
  node_id         NUMBER PRIMARY KEY,
  partition_id    NUMBER,
  geometry        JAVA_OBJECT
);

CREATE TABLE edge (
  edge_id         NUMBER PRIMARY KEY,
  start_node_id   NUMBER NOT NULL,
  end_node_id     NUMBER NOT NULL,
  partition_id    NUMBER,
  func_class      NUMBER,
  length          NUMBER,
  speed_limit     NUMBER,
  divider         VARCHAR2(1),
  name            VARCHAR2(128),
  geometry        JAVA_OBJECT
);

CREATE TABLE sdo_router_data_version (
  data_version    VARCHAR2(32)
);

-- Truck restrictions a partition, read by RouterUserDataIO.
CREATE TABLE trucking_user_data (
  partition_id    NUMBER PRIMARY KEY,
  trucking_data   BLOB
);

-- The network that the router routes on, ROUTER_NET: its node and link tables are views of
-- NODE and EDGE (link level 2 for highways, function class 1 and 2, else 1), the partition table
-- gives each node's partition at each link level (level 2: partition 0, the highways), and the
-- partition BLOB table holds each partition in RouterPartitionBlobTranslator's format.
CREATE VIEW router_net_node AS
  SELECT node_id, partition_id, geometry FROM node;

CREATE VIEW router_net_link AS
  SELECT edge_id link_id, start_node_id, end_node_id, length cost,
         CASE WHEN func_class < 3 THEN 2 ELSE 1 END link_level, geometry
  FROM edge;

CREATE TABLE router_net_part (
  node_id         NUMBER NOT NULL,
  partition_id    NUMBER NOT NULL,
  link_level      NUMBER NOT NULL
);

CREATE TABLE router_net_pblob (
  partition_id    NUMBER NOT NULL,
  link_level      NUMBER NOT NULL,
  blob            BLOB,
  num_inodes      NUMBER,
  num_enodes      NUMBER,
  num_ilinks      NUMBER,
  num_elinks      NUMBER,
  num_inlinks     NUMBER,
  num_outlinks    NUMBER,
  user_data_included VARCHAR2(1)
);

-- Working tables of TurnRestriction.buildTurnRestrictions: the nodes whose turns are checked
-- (their in and out edge ids), the end coordinates of those edges, and the edges of the
-- partitioning with the out edge ids a turn from them may not take. The id lists are
-- MDSYS.NUM_ARRAY values (oracle.sql.ARRAY held in JAVA_OBJECT, made in SQL by NUM_ARRAY(...)).
CREATE TABLE restricted_nodes (
  node_id         NUMBER,
  inedges         JAVA_OBJECT,
  outedges        JAVA_OBJECT
);

CREATE TABLE restricted_edges (
  edge_id         NUMBER PRIMARY KEY,
  divider         VARCHAR2(1),
  startx1         NUMBER,
  starty1         NUMBER,
  startx2         NUMBER,
  starty2         NUMBER,
  endx1           NUMBER,
  endy1           NUMBER,
  endx2           NUMBER,
  endy2           NUMBER
);

CREATE TABLE edge_part (
  edge_id         NUMBER PRIMARY KEY,
  partition_id    NUMBER,
  turn_restrictions JAVA_OBJECT
);

INSERT INTO sdo_network_metadata_table (owner, network, link_direction, node_table_name, node_geom_column,
  link_table_name, link_geom_column, link_cost_column, partition_table_name, partition_blob_table_name)
VALUES ('PUBLIC', 'ROUTER_NET', 'DIRECTED', 'ROUTER_NET_NODE', 'GEOMETRY',
  'ROUTER_NET_LINK', 'GEOMETRY', 'COST', 'ROUTER_NET_PART', 'ROUTER_NET_PBLOB');
