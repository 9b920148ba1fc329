-- The network map's schema: the private networks, and the node infos that nodes have published
-- with the private network each node belongs to (none: the public network).
CREATE TABLE IF NOT EXISTS private_network (
    network_id VARCHAR(36) NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    allow_auto_enrolment BOOLEAN NOT NULL
);
CREATE TABLE IF NOT EXISTS node_info (
    node_name VARCHAR(255) NOT NULL PRIMARY KEY,
    signed_node_info BLOB,
    private_network VARCHAR(36) REFERENCES private_network (network_id)
);
