-- Seed data of the console stand-in: one user, three projects with steps and environment,
-- builds in every state with their step results and log lines.
CREATE TABLE bf_users (bf_userid INT PRIMARY KEY, bf_name VARCHAR(64), bf_password VARCHAR(64));
CREATE TABLE bf_projects (bf_pid INT PRIMARY KEY, bf_description VARCHAR(128), bf_platform VARCHAR(32), bf_eid INT);
CREATE TABLE bf_steps (bf_pid INT, bf_sid INT, bf_uid VARCHAR(32), bf_description VARCHAR(128));
CREATE TABLE bf_evn (bf_bid INT, bf_eid INT, bf_level INT, bf_param VARCHAR(64), bf_value VARCHAR(255), bf_action VARCHAR(8), bf_mode VARCHAR(8));
CREATE TABLE bf_builds (bf_bid INT PRIMARY KEY, bf_pid INT, bf_tag VARCHAR(64), bf_state VARCHAR(1), bf_result VARCHAR(1), bf_userid INT, bf_process VARCHAR(1));
CREATE TABLE bf_results (bf_bid INT, bf_sid INT, bf_description VARCHAR(128), bf_result VARCHAR(1), bf_lid VARCHAR(32));
CREATE TABLE bf_logs (bf_bid INT, bf_sid INT, bf_lid VARCHAR(32), bf_line INT, bf_stamp VARCHAR(32), bf_type VARCHAR(16), bf_message VARCHAR(1024));

INSERT INTO bf_users VALUES (1, 'admin', 'admin');

INSERT INTO bf_projects VALUES (1, 'Web Shop', 'linux', 10), (2, 'Payment Service', 'linux', 20), (3, 'Docs', 'linux', 30);

INSERT INTO bf_steps VALUES (1, 1, '1-1', 'Checkout'), (1, 2, '1-2', 'Compile'), (1, 3, '1-3', 'Package'),
  (2, 1, '2-1', 'Build'), (2, 2, '2-2', 'Test'), (3, 1, '3-1', 'Render');

-- a record with bf_eid 0 names the group; Docs has no variables
INSERT INTO bf_evn VALUES (10, 0, 0, 'Web Shop Environment', '', '', ''),
  (10, 1, 1, 'TARGET', 'debug|release|profile', 'S', 'N'),
  (10, 2, 1, 'BUILD_LABEL', 'nightly', 'S', 'N'),
  (20, 0, 0, 'Payment Environment', '', '', ''),
  (20, 1, 1, 'REGION', 'eu', 'S', 'N');

INSERT INTO bf_builds VALUES (1, 1, 'WebShop_1', 'C', 'P', 1, 'B'), (2, 1, 'WebShop_2', 'C', 'F', 1, 'B'),
  (3, 1, 'WebShop_3', 'A', 'P', 1, 'B'), (4, 1, 'WebShop_4', 'L', 'W', 1, 'B'),
  (5, 1, 'WebShop_5', 'R', 'R', 1, 'B'), (6, 1, 'WebShop_6', 'W', 'Q', 1, 'B'),
  (7, 1, 'WebShop_7', 'C', 'N', 1, 'B'), (8, 1, 'WebShop_8', 'C', 'B', 1, 'B'),
  (9, 1, 'WebShop_9', 'C', 'S', 1, 'B'), (10, 2, 'PaymentService_10', 'C', 'P', 1, 'B');

-- every step of a build passed but the last, which has the build's result
INSERT INTO bf_results SELECT b.bf_bid, s.bf_sid, s.bf_description,
    CASE WHEN s.bf_sid = (SELECT MAX(bf_sid) FROM bf_steps WHERE bf_pid = b.bf_pid) THEN b.bf_result ELSE 'P' END,
    b.bf_bid || '-' || s.bf_sid
  FROM bf_builds b JOIN bf_steps s ON s.bf_pid = b.bf_pid;

-- detail lines before the EXEC line, log lines after it
INSERT INTO bf_logs SELECT r.bf_bid, r.bf_sid, r.bf_lid, l.line, '2026-12-01 10:00:0' || l.line, l.type,
    REPLACE(l.message, '#', r.bf_description)
  FROM bf_results r CROSS JOIN (VALUES (1, 'Agent', 'build-agent-1'), (2, 'Env', 'TARGET=release'),
    (3, 'EXEC', 'run #'), (4, 'LOG', '# started'), (5, 'LOG', '# finished')) AS l(line, type, message);
