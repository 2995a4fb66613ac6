-- A node at (0, 0) with in edges 501 (from the west, divider '2': it may be left at its end) and
-- 502 (from the north, divider 'N') and out edges 601 east, 602 north, 603 south, 604 west.
INSERT INTO restricted_nodes (node_id, inedges, outedges) VALUES (500, NUM_ARRAY(501, 502), NUM_ARRAY(601, 602, 603, 604));
INSERT INTO restricted_edges (edge_id, divider, endx1, endy1, endx2, endy2) VALUES (501, '2', -1, 0, 0, 0);
INSERT INTO restricted_edges (edge_id, divider, endx1, endy1, endx2, endy2) VALUES (502, 'N', 0, 1, 0, 0);
INSERT INTO restricted_edges (edge_id, divider, startx1, starty1, startx2, starty2) VALUES (601, 'N', 0, 0, 1, 0);
INSERT INTO restricted_edges (edge_id, divider, startx1, starty1, startx2, starty2) VALUES (602, 'N', 0, 0, 0, 1);
INSERT INTO restricted_edges (edge_id, divider, startx1, starty1, startx2, starty2) VALUES (603, 'N', 0, 0, 0, -1);
INSERT INTO restricted_edges (edge_id, divider, startx1, starty1, startx2, starty2) VALUES (604, 'N', 0, 0, -1, 0);
INSERT INTO edge_part (edge_id, partition_id) VALUES (501, 1);
INSERT INTO edge_part (edge_id, partition_id) VALUES (502, 1);
INSERT INTO edge_part (edge_id, partition_id) VALUES (601, 1);
INSERT INTO edge_part (edge_id, partition_id) VALUES (602, 1);
INSERT INTO edge_part (edge_id, partition_id) VALUES (603, 1);
INSERT INTO edge_part (edge_id, partition_id) VALUES (604, 1);
