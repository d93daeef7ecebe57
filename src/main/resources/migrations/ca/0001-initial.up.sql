CREATE TABLE ca_entities (
  subject_key_id        TEXT PRIMARY KEY,
  cert_pem              TEXT NOT NULL,
  public_key_pem        TEXT NOT NULL,
  private_key_pkcs8_pem TEXT,
  issuer_key_id         TEXT REFERENCES ca_entities (subject_key_id)
);

CREATE TABLE ca_entity_aliases (
  alias          TEXT PRIMARY KEY,
  subject_key_id TEXT NOT NULL REFERENCES ca_entities (subject_key_id) ON DELETE CASCADE
);

CREATE TABLE ca_signed_certificates (
  id               BIGSERIAL PRIMARY KEY,
  certname         TEXT NOT NULL,
  serial           NUMERIC(60, 0) NOT NULL UNIQUE,
  cert_pem         TEXT NOT NULL,
  authority_key_id TEXT REFERENCES ca_entities (subject_key_id),
  state            TEXT NOT NULL DEFAULT 'valid',
  not_after        TIMESTAMPTZ NOT NULL
);
CREATE INDEX ca_signed_certificates_certname ON ca_signed_certificates (certname);

CREATE TABLE ca_migration_metadata (
  id      BIGSERIAL PRIMARY KEY,
  key     TEXT NOT NULL,
  value   TEXT,
  created TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE ca_crls (
  name           TEXT PRIMARY KEY,
  subject_key_id TEXT,
  crl_pem        TEXT NOT NULL,
  updated_at     TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE ca_csrs (
  certname   TEXT PRIMARY KEY,
  csr_pem    TEXT NOT NULL,
  pending    BOOLEAN NOT NULL DEFAULT FALSE,
  created_at TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE ca_infra_nodes (
  certname TEXT PRIMARY KEY
);

CREATE TABLE ca_revocations (
  serial     NUMERIC(60, 0) PRIMARY KEY,
  certname   TEXT,
  revoked_at TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE ca_serial_counter (
  id          INTEGER PRIMARY KEY CHECK (id = 1),
  next_serial NUMERIC(60, 0) NOT NULL
);
INSERT INTO ca_serial_counter (id, next_serial) VALUES (1, 1);

CREATE TABLE ca_autosign_rules (
  rule TEXT PRIMARY KEY
);
