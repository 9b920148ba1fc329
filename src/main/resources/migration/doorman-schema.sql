-- The doorman's schema: the private networks, the private network each node is mapped to (none:
-- the public network), and the certificate signing requests with their state and certificate path.
CREATE TABLE IF NOT EXISTS private_network (
    network_id VARCHAR(36) NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    allow_auto_enrolment BOOLEAN NOT NULL
);
CREATE TABLE IF NOT EXISTS node_mapping (
    node_name VARCHAR(255) NOT NULL PRIMARY KEY,
    private_network VARCHAR(36) REFERENCES private_network (network_id)
);
CREATE TABLE IF NOT EXISTS certificate_signing_request (
    request_id VARCHAR(64) NOT NULL PRIMARY KEY,
    legal_name VARCHAR(255) NOT NULL,
    request_bytes BLOB NOT NULL,
    status VARCHAR(32) NOT NULL,
    remark VARCHAR(255),
    certificate_path BLOB,
    modified_at TIMESTAMP NOT NULL
);
