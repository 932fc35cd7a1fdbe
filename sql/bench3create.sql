drop table if exists surrogate_key;
drop table if exists customers;
drop table if exists orders;
drop table if exists ord_lines;
drop table if exists shipments;
drop table if exists ship_lines;
create table surrogate_key (table_name varchar(32), id int);
insert into surrogate_key values ('customers', 0);
create table customers (cust_no int, name varchar(128), address varchar(128), address2 varchar(128),
  state char(2), cust_type int, created timestamp);
create table orders (cust_no int, ord_no int, created timestamp);
create table ord_lines (cust_no int, ord_no int, line_no int, item varchar(128), qty int);
create table shipments (cust_no int, ord_no int, ship_no int, created timestamp);
create table ship_lines (cust_no int, ord_no int, ship_no int, item int, ord_line int, qty int);
