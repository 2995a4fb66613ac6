-- Schema of the RDF store that the SPARQL translator (005_server, oracle.spatial.rdf.server)
-- and the inference engine read and write.

-- RDF terms: URIs (UR), blank nodes (BN), plain (PL), language tagged (PL@) and typed (TL)
-- literals. VNAME_PREFIX || VNAME_SUFFIX is the lexical form; a literal's CANON_ID is the id of
-- the canonical form of its value (e.g. "05"^^xsd:integer -> "5"^^xsd:integer). An empty
-- literal's VALUE_NAME is NULL (the database's empty string).
CREATE TABLE RDF_VALUE$ (
  VALUE_ID      NUMBER PRIMARY KEY,
  VALUE_NAME    VARCHAR2(4000),
  VALUE_TYPE    VARCHAR2(10) NOT NULL,
  VNAME_PREFIX  VARCHAR2(4000),
  VNAME_SUFFIX  VARCHAR2(512),
  LITERAL_TYPE  VARCHAR2(4000),
  LANGUAGE_TYPE VARCHAR2(80),
  CANON_ID      NUMBER,
  LONG_VALUE    CLOB
);
CREATE INDEX RDF_VAL_NAMETYLITLNG_IDX ON RDF_VALUE$ (VNAME_PREFIX, VNAME_SUFFIX, VALUE_TYPE);
CREATE SEQUENCE RDF_VALUE_ID_SEQ START WITH 1000;

CREATE TABLE RDF_NAMESPACE$ (
  NAMESPACE_ID   NUMBER PRIMARY KEY,
  NAMESPACE_NAME VARCHAR2(30),
  NAMESPACE_URI  VARCHAR2(4000)
);

-- models and their triples (G_ID: value id of the named graph of the triple, or NULL)
CREATE TABLE RDF_MODEL$ (
  MODEL_ID    NUMBER PRIMARY KEY,
  MODEL_NAME  VARCHAR2(25) NOT NULL UNIQUE
);
CREATE TABLE RDF_LINK$ (
  MODEL_ID          NUMBER NOT NULL,
  START_NODE_ID     NUMBER NOT NULL,
  P_VALUE_ID        NUMBER NOT NULL,
  END_NODE_ID       NUMBER NOT NULL,
  CANON_END_NODE_ID NUMBER NOT NULL,
  G_ID              NUMBER
);

-- the models by name, as the VPD policy lookup reads them
CREATE VIEW RDF_MODEL_INTERNAL$ AS SELECT MODEL_ID, MODEL_NAME FROM RDF_MODEL$;

-- rules indexes (entailments): inferred triples are kept in TABLE_NAME
CREATE TABLE RDF_RULES_INDEX_INFO$ (
  INDEX_ID   NUMBER,
  INDEX_NAME VARCHAR2(25) PRIMARY KEY,
  TABLE_NAME VARCHAR2(30) NOT NULL,
  STATUS     VARCHAR2(30) NOT NULL
);

-- VPD policies (CONTEXT_NAME: the application context whose attributes switch the policy's
-- constraint groups), the models a policy protects (VPD_POLRID: the policy's ROWID; OPERATION:
-- bit 1 for queries), domain/range of predicates and the constraints of a policy (INSTR_SET:
-- the processVPDCriteria output of the constraint's match and apply patterns)
CREATE TABLE RDFVPD_POLICIES$ (
  POLICY_NAME  VARCHAR2(30) NOT NULL UNIQUE,
  CONTEXT_NAME VARCHAR2(30)
);
CREATE TABLE RDFVPD_MODELS$ (
  MODEL_ID   NUMBER NOT NULL,
  VPD_POLRID VARCHAR2(100) NOT NULL,
  OPERATION  INTEGER NOT NULL
);
CREATE TABLE RDFVPD_PREDICATE_MDATA$ (
  POLICY_RID VARCHAR2(100),
  PREDICATE  VARCHAR2(100),
  HASDOMAIN  VARCHAR2(100),
  HASRANGE   VARCHAR2(100)
);
CREATE TABLE RDFVPD_POLICY_COMPL_CONSTR$ (
  POLICY_RID      VARCHAR2(100),
  RESOURCE_ID     VARCHAR2(100),
  CONSTRAINT_NAME VARCHAR2(100),
  CONSTR_TYPE     VARCHAR2(1),
  CONSTR_GROUP    VARCHAR2(100),
  INSTR_SET       JAVA_OBJECT
);

-- rulebase RDFS: the RDF Schema entailment rules (rdfs2, rdfs3, rdfs5, rdfs7, rdfs9, rdfs11)
CREATE TABLE RDFR_RDFS (
  RULE_NAME   VARCHAR2(30) PRIMARY KEY,
  ANTECEDENTS VARCHAR2(4000),
  FILTER      VARCHAR2(4000),
  CONSEQUENTS VARCHAR2(4000) NOT NULL
);
INSERT INTO RDFR_RDFS VALUES ('RDFS2', '(?p rdfs:domain ?c) (?x ?p ?y)', NULL, '(?x rdf:type ?c)');
INSERT INTO RDFR_RDFS VALUES ('RDFS3', '(?p rdfs:range ?c) (?x ?p ?o)', NULL, '(?o rdf:type ?c)');
INSERT INTO RDFR_RDFS VALUES ('RDFS5', '(?p rdfs:subPropertyOf ?q) (?q rdfs:subPropertyOf ?r)', NULL, '(?p rdfs:subPropertyOf ?r)');
INSERT INTO RDFR_RDFS VALUES ('RDFS7', '(?p rdfs:subPropertyOf ?q) (?x ?p ?y)', NULL, '(?x ?q ?y)');
INSERT INTO RDFR_RDFS VALUES ('RDFS9', '(?c rdfs:subClassOf ?d) (?x rdf:type ?c)', NULL, '(?x rdf:type ?d)');
INSERT INTO RDFR_RDFS VALUES ('RDFS11', '(?c rdfs:subClassOf ?d) (?d rdfs:subClassOf ?e)', NULL, '(?c rdfs:subClassOf ?e)');
