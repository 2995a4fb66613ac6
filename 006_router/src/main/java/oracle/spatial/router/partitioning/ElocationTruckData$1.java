package oracle.spatial.router.partitioning;
