-- obvilix SQLite schema: sqlite3 obvilix.db < src/main/resources/obvilix.sql

-- SQL定义：#0..#9,#a..#z,#A..#Z为静态参数
create table sys_sql (
	sql_id       varchar(10) primary key,
	sql_def      varchar(4000) not null,
	sql_def2     varchar(1000),
	stpara_num   integer default 0,
	dypara_num   integer default 0,
	sql_type     integer default 0,
	pspara_types varchar(200)
);

-- 动态条件：#p为参数
create table sys_sql_where (
	sql_id    varchar(10) not null,
	where_def varchar(1000) not null,
	order_no  integer default 0
);

-- SQL跟踪
create table sys_errsql (
	errsql_id integer primary key autoincrement,
	sql_desc  varchar(4000),
	err_time  varchar(20),
	err_desc  varchar(1000),
	sql_id    varchar(10)
);

create table sys_user (
	user_id   varchar(20) primary key,
	user_name varchar(50)
);
