drop table if exists bench1;
create table bench1 (id int);
