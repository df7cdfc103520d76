insert into Note (title) values ('first note')
insert into Note (title) values ('second note')
