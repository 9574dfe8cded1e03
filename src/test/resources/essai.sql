DROP TABLE IF EXISTS image, accession, espece;
CREATE TABLE espece (id INT PRIMARY KEY, nom_latin VARCHAR(50), genre VARCHAR(30), parent_id INT);
CREATE TABLE accession (id INT PRIMARY KEY, nom VARCHAR(50), pays VARCHAR(30), statut VARCHAR(10), espece_id INT);
CREATE TABLE image (table_name VARCHAR(30), id INT, file_name VARCHAR(50));
INSERT INTO espece (id, nom_latin, genre) VALUES (1, 'Musa acuminata', 'Musa'), (2, 'Musa balbisiana', 'Musa'), (3, 'Ensete ventricosum', 'Ensete');
INSERT INTO accession VALUES (10, 'Pisang Mas', 'Malaisie', 'cultive', 1), (11, 'Grande Naine', 'Cameroun', 'cultive', 1), (12, 'Pisang Klutuk', 'Indonesie', 'sauvage', 2), (13, 'Enset noir', 'Ethiopie', 'cultive', 3), (14, 'Ensete sauvage', 'Ethiopie', 'sauvage', 3);
INSERT INTO image VALUES ('accession', 10, 'nip.png'), ('espece', 3, 'musa.png');
